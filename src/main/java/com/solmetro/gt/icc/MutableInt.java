/*
 * Mutable int holder that lets a callee hand an updated number back through an argument; it has no
 * synchronization.
 */
package com.solmetro.gt.icc;

public final class MutableInt {
    private int value;

    public MutableInt(int value) {
        this.value = value;
    }
    
    public final int getValue(){
        return value;
    }
    
    public final void setValue(int value){
        this.value = value;
    }
}
