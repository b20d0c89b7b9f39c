package org.apache.grape.commons;

import java.util.HashMap;
import java.util.Map;

public final class ArrayUtils {

    public static <S, T> T[] toArray(T[] target, HashMap<S, T> source) {
        int i = 0;
        for (Map.Entry<S, T> e : source.entrySet()) {
            target[i] = e.getValue();
            i++;
        }
        return target;
    }
    
    public static byte[] merge(byte[] a, byte[] b) {
        
        byte[] response = new byte[a.length + b.length];
        // fill the first part from base array
        System.arraycopy(a, 0, response, 0, a.length);
        // fill the second part from patch array
        System.arraycopy(b, 0, response, a.length, b.length); 
        
        return response; 
    }
    
    public static <T> T[] merge(T[] dest, T[] a, T[] b) {
        
        // fill the first part from base array
        System.arraycopy(a, 0, dest, 0, a.length);
        // fill the second part from patch array
        System.arraycopy(b, 0, dest, a.length, b.length); 
        
        return dest; 
    }    
}
