/*
 * Declares an empty class with no fields, constructors or methods.
 */
package com.briverel.hessian;

public class LineApi {
}
