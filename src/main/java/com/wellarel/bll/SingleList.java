/*
 * Declares an empty public class with no fields or methods.
 */
package com.wellarel.bll;

public class SingleList {
}
