/*
 * Mutable box with one public field holding a value of type T.
 */
package com.ixvezo.util.excel;

public class RefParam<T>
{
    public T value;
}
