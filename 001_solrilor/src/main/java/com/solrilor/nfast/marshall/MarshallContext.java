package com.solrilor.nfast.marshall;

/** A buffer that Marshallable objects are marshalled to and from. */
public class MarshallContext
{
}
