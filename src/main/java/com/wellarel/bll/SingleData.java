package com.wellarel.bll;

/**
 * One post of a topic: the fields of Data.
 */
public class SingleData extends Data {
}
