/*
 * Empty Serializable class; it has no fields or methods of its own.
 */
package com.wellarel.carmera;

import java.io.Serializable;

public class AutoChangeModeEvent implements Serializable{
    
}
