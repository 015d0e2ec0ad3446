/*
 * Mutable holder that lets a method hand back a SelectedProfile.
 */
package dk.allavan.corba.core;

class SelectedProfileHolder
{
    SelectedProfile value;
}
