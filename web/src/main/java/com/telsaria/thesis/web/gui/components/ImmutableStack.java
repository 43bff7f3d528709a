/*
 * A persistent linked stack node: pushing builds a new node whose tail is the old stack, so the
 * old stack stays unchanged.
 */
package com.telsaria.thesis.web.gui.components;

public class ImmutableStack<T>
{
    public final T value;
    public final ImmutableStack<T> tail;

    public ImmutableStack(T value, ImmutableStack<T> tail)
    {
        this.value = value;
        this.tail = tail;
    }
}
