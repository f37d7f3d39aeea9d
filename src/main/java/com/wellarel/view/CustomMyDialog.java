/*
 * A loading dialog that shows a message and a cancel area. The message is kept in a field and
 * written to the view in onCreate. The caller's key listener and click listener are attached for
 * back-key and cancel handling. The three constructors differ in theme, default text and whether a
 * touch outside can close the dialog.
 */
package com.wellarel.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alririx.dzgz.R;
import com.wellarel.utils.Util;

/**
 * 网络加载等待框
 */
public class CustomMyDialog extends AlertDialog {  
   private TextView tips_loading_msg;  
   /**
    * Held until onCreate, because the text view exists only after the layout has been set.
    */
   private String message = null;
   
   /** 监听退出功能 */
   private View.OnClickListener clickListener;
  
   public CustomMyDialog(Context context,int theme,String message,DialogInterface.OnKeyListener onKeyListener,View.OnClickListener clickListener) {  
       super(context,theme);   
       this.message=message;  
       setCanceledOnTouchOutside(false);
       setOnKeyListener(onKeyListener); 
       this.clickListener = clickListener;
   }
   
   /** 默认提示 数据加载中.... */
   public CustomMyDialog(Context context,DialogInterface.OnKeyListener onKeyListener,View.OnClickListener clickListener) {  
       // Unlike the other two constructors, this one leaves touch-outside cancelling at the dialog
       // default.
       super(context);   
       this.message = context.getResources().getString(R.string.dialog_loading_hint);  
       setOnKeyListener(onKeyListener); 
       this.clickListener = clickListener;
   }
   
   /**不能取消*/
   public CustomMyDialog(Context context,String message,DialogInterface.OnKeyListener onKeyListener,View.OnClickListener clickListener) {  
       super(context);   
       this.message=message;  
       setCanceledOnTouchOutside(false);
       setOnKeyListener(onKeyListener); 
       this.clickListener = clickListener;
   }
  
   @Override  
   protected void onCreate(Bundle savedInstanceState) {  
       super.onCreate(savedInstanceState);  
       setContentView(R.layout.progress_dialog_loading);  
       tips_loading_msg = (TextView) findViewById(R.id.loading_textView1);  
       tips_loading_msg.setText(message);
       
       LinearLayout btncancel = (LinearLayout)findViewById(R.id.btncancel);
       // clickListener may be null, and then the cancel area does nothing when clicked.
       btncancel.setOnClickListener(clickListener);
       Util.showPrintMsg("onCreate(Bundle savedInstanceState)");
   }  
  
   public void setHintMessage(String message) {  
       this.message = message;
       // Only usable after the dialog has been created, since tips_loading_msg is assigned in
       // onCreate and is null before that.
       tips_loading_msg.setText(this.message);
       
   } 
   public void setText(int resId){
	   this.setHintMessage(this.getContext().getResources().getString(resId));
   }
   
   /**
    * Dismisses the dialog passed in, which need not be this one; a null argument is ignored.
    */
   public void dialogFinish(CustomMyDialog mDialog){
	   if (mDialog != null){
		   mDialog.dismiss();
	   }
   }
}
