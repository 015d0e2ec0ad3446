package com.obnefen.jaxrpc.wsdl.javatypes;

/**
 * All classes we know which we create as we generate source are entities.
 * There methods are useful when validating an entity, adding lines of text
 * and returning the name of the entity
 */

public interface Entity
{
  /**
   * Validates the entity.
   * @return true if we are valid or not
   */
  public boolean validate();

  /**
   * if the validate returns false .e.g. the entity we are called on
   * isn't valid we set the reason as an error message
   * @param s the errorMessage value
   */
  public void setValidateErrorMessage(String s);

  /**
   * this allows us to get the error message from validation
   * @return the error message
   **/
  public String getValidateErrorMessage();

  /**
   * We can add a line of output to the entity
   * @param s the line to add
   */
  public void addOutputLine(String s);

  /**
   * A generic getName call, returns the name of the entity
   * @return the name
   */
  public String getName();

  /**
   * We are able to set the name of the entity after creating it, or changing it,
   * most useful if we earlier didn't know it.
   * @param s the entity name
   */
  public void setName(String s);
}
