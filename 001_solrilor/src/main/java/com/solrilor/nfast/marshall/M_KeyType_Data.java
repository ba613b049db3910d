package com.solrilor.nfast.marshall;

/** The material of a key of one of the M_KeyType types. */
public interface M_KeyType_Data extends java.io.Serializable
{
}
