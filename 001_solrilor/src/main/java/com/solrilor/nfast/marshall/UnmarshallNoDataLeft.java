package com.solrilor.nfast.marshall;

import com.solrilor.nfast.NFException;

/** UnmarshallNoDataLeft exception
 */
public class UnmarshallNoDataLeft extends NFException {}
