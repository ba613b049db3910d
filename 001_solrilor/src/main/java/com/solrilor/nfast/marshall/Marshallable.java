package com.solrilor.nfast.marshall;

/**
 * Interface which classes that allow themselves to be easily marshalled must implement
 * @see MarshallContext
 */
public interface Marshallable extends Cloneable
{
  /** Marshalls an object to/from a MarshallContext
   *
   * This function is used either to marshall this field to the given
   * buffer, or unmarshalling field from the buffer. It is also used
   * to query the amount of space this field takes up in marshalled
   * format.
   * @param m Marshallcontext used.
   * @exception MarshallTypeError
   *            Data being marshalled fails to match the data
   *            marshalled previously.
   */
  // NOTE: It is up to implementers to also describe unmarshalling errors
  public abstract void marshall(MarshallContext m) throws MarshallTypeError;

  /** Formatted output of object data
   * @param p Print context to output to.
   */
  public abstract void printout(PrintoutContext p);

  /** Test if two marshallables are the same.
   * @param o Object to compare to.
   * @return boolean true if same.
   */
  public abstract boolean equals(Object o);

  /** Return hashcode for the marshallable.
   * @return int hashcode.
   */
  public abstract int hashCode();
}
