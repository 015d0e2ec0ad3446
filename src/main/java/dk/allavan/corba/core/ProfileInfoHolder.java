/*
 * Single mutable ProfileInfo slot, null until something assigns it.
 */
package dk.allavan.corba.core;

class ProfileInfoHolder {
    ProfileInfo value;
}
