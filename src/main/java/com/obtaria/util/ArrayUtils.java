package com.obtaria.util;

import java.lang.reflect.Array;
import java.util.Vector;

public class ArrayUtils
{
    /*
     * Get an array of ints indicating the dimensions of the argument, 
     * which must be an array.
     */
    public static int[] getArrayDimensions(Object object)
    {
        Vector v = new Vector();
        Object subArray = object;
        // Only the first element of each level is followed, so the array is assumed rectangular; a
        // ragged array reports its first branch's lengths. A non-array argument gives an empty
        // result.
        while (subArray.getClass().isArray())
        {
            int thisLength = Array.getLength(subArray);
            v.addElement(new Integer(thisLength));
            // A zero length stops the descent because there is no element to inspect: new
            // int[2][0][3] gives {2, 0}.
            if (thisLength == 0) break;
            subArray = Array.get(subArray, 0);
        }
        int[] dimensions = new int[v.size()];
        for (int i=0; i<dimensions.length; i++)
        {
            dimensions[i] = ((Integer)v.elementAt(i)).intValue();
        }        
        return dimensions;
    }

    /*
     * Get the first element contained in the argument, which must be an
     * array.
     */
    public static Object getFirstElement(Object object)
    {
        Object subArray = object;
        // Every level needs at least one element; an empty level throws
        // ArrayIndexOutOfBoundsException.
        while (subArray.getClass().getComponentType().isArray())
        {
            subArray = Array.get(subArray, 0);
        }
        return Array.get(subArray, 0);
    }

    /*
     * Get the Class of the objects contained in the argument, which must be
     * an array.
     */
    public static Class getBaseComponentType(Object object)
    {
        Object subArray = object;
        while (subArray.getClass().getComponentType().isArray())
        {
            // An empty level has no element to follow.
            if (Array.getLength(subArray) == 0) break;
            subArray = Array.get(subArray, 0);
        }
        // For reference arrays the class of the first leaf element is used, not the declared type:
        // an Object[][] holding Integers gives Integer. A null first element throws
        // NullPointerException.
        Class baseComponentType = subArray.getClass().getComponentType();
        // Primitive element types return primitive Class objects
        if (baseComponentType != null && baseComponentType.isPrimitive())
        {
            return baseComponentType;
        }
        // Non-primitive element types return the Class of their elements
        else if (Array.getLength(subArray) != 0) return Array.get(subArray, 0).getClass();
        // With no element, the declared element type is used.
        while (baseComponentType.isArray()) baseComponentType = baseComponentType.getComponentType();
        return baseComponentType;
    }
    
    /**
     * Determine whether the argument, assumed to be an array, is homogeneous:
     * all elements inside the argument have the same classes and, if arrays,
     * the same lengths.
     */
    public static boolean isHomogeneous(Object object)
    {
        if (object.getClass().getComponentType().isArray())
        {
            int lastLength = 0;
            Class lastElementClass = null;
            for (int i=0; i<Array.getLength(object); i++)
            {
                Object element = Array.get(object, i);
                Class thisClass = element.getClass();
                // Null elements throw NullPointerException at getClass() above.
                if (!thisClass.isArray()) return false;
                int thisLength = Array.getLength(element);
                if (i != 0)
                {
                    if (thisLength != lastLength) return false;
                    // The class check separates sub-arrays such as int[] and long[] that have
                    // equal lengths.
                    if (!thisClass.equals(lastElementClass)) return false;
                }
                lastLength = thisLength;
                lastElementClass = thisClass;
                if (!isHomogeneous(element)) return false;
            }
            return true;
        }
        else
        {
            Class lastClass = null;
            // Array.get boxes primitives into one wrapper type, so primitive arrays always pass.
            // Empty arrays pass too.
            for (int i=0; i<Array.getLength(object); i++)
            {
                Class thisClass = Array.get(object, i).getClass();
                if (i != 0)
                {
                    if (!thisClass.equals(lastClass)) return false;
                }
                lastClass = thisClass;
            }
            return true;
        }
    }

    /*
     * Return a one-dimensional version of the argument, which must be an array.
     * If the argument is already one-dimensional, then a different, equal array
     * will be returned.  The elements of the resulting array will be the same
     * objects as of the original argument.
     */
	public static Object getAsOneDimArray(Object array)
	{
		int[] dims = getArrayDimensions(array);
		int count = 1;
		// Product of all dimensions: {2, 3} gives 6. Any zero dimension gives an empty result.
		for (int i=0; i<dims.length; i++) count *= dims[i];
		Class cls = getBaseComponentType(array);
		Object result = Array.newInstance(cls, count);
		storeElements(array, dims, result, true);
		return result;
	}

    /*
     * Return a multidimensional array with the given dimensions, filled from
     * the one-dimensional argument.  See getAsOneDimArray().
     */
	public static Object getAsMultiDimArray(Object linear, int[] dims)
	{
		Class cls = getBaseComponentType(linear);
		// Creates the full rectangular array, with every level allocated.
		Object result = Array.newInstance(cls, dims);
		// Roles reversed: result is the multidimensional side, and false copies from linear into
		// it.
		storeElements(result, dims, linear, false);
		return result;
	}

    /**
     * Main program to test functionality of this class.
     */
    public static void main(String[] args)
    {
        if (args.length == 0)
        {
            System.out.println("Usage:  java ArrayUtils dim...");
            System.out.println("Where 'dim...' is one or more integers: the array dimensions to test");
            System.exit(1);
        }
        int[] testDimensions = new int[args.length];
        for (int i=0; i<testDimensions.length; i++)
        {
            testDimensions[i] = Integer.parseInt(args[i]);
        }
        //
        // Build the 1-dim array
        //
        int numElements = 1;
        for (int i=0; i<testDimensions.length; i++)
        {
            numElements *= testDimensions[i];
        }
        System.out.println("Building linear array with length " + numElements);
        int[] linearArray = new int[numElements];
        for (int i=0; i<numElements; i++) linearArray[i] = i;
        //
        // Convert to multidimensional array
        //
        System.out.print("Converting to array with " + testDimensions.length + " dimensions: ");
        for (int i=0; i<testDimensions.length; i++)
        {
            System.out.print("[" + testDimensions[i] + "]");
        }
        System.out.println();
        Object multiArray = getAsMultiDimArray(linearArray, testDimensions);
        //
        // Test getArrayDimensions()
        //
        int[] gottenDimensions = getArrayDimensions(multiArray);
        System.out.print("Got array with " + gottenDimensions.length + " dimensions: ");
        for (int i=0; i<gottenDimensions.length; i++)
        {
            System.out.print("[" + gottenDimensions[i] + "]");
        }
        System.out.println();
        if (gottenDimensions.length != testDimensions.length)
        {
            System.out.println("** Error in number of dimensions :" + 
                gottenDimensions.length + " != " + testDimensions.length);
        }
        for (int i=0; i<testDimensions.length && i<gottenDimensions.length; i++)
        {
            if (gottenDimensions[i] != testDimensions[i])
            {
                System.out.println("** Error in dimension " + i + 
                 ": " + gottenDimensions[i] + " != " + testDimensions[i]);
            }
        }
        //
        // Test isHomogeneous()
        //
        if (!isHomogeneous(multiArray))
        {
            System.out.println("** Array is not homogeneous");
        }
        //
        // Test getAsOneDimArray()
        //
        System.out.println("Converting back to linear array");
        Object linearObjectArray = getAsOneDimArray(multiArray);
        System.out.println("Got array with length " + Array.getLength(linearObjectArray));
        if (Array.getLength(linearObjectArray) != linearArray.length)
        {
            System.out.println("** Error in length: " + 
             Array.getLength(linearObjectArray) + " != " + linearArray.length);
        }
        Class origClass = linearArray.getClass();
        Class gottenClass = linearObjectArray.getClass();
        System.out.println("Class of original is " + origClass.getName() +
            ", class of result is " + gottenClass.getName());
        if (!origClass.equals(gottenClass))
        {
            System.out.println("** Error in classes: " + origClass + " != " + gottenClass);
        }
        for (int i=0; i<linearArray.length; i++)
        {
            Object gottenObject = Array.get(linearObjectArray, i);
            // Array.get boxes each int, so the comparison is against an Integer.
            if (!(new Integer(linearArray[i])).equals(gottenObject))
            {
                System.out.println("** Error in array contents at index "
                    + i + ": " + linearArray[i] + " != " + gottenObject);
            }
        }
    }

	protected static void storeElements(Object array, int[] dims, 
        Object linear, boolean toLinear)
	{
		// Starts at dimension 0, offset 0, stride 1.
		storeElements(array, dims, linear, toLinear, 0, 0, 1);
	}

	protected static void storeElements(Object array, int[] dims, 
        Object linear, boolean toLinear,
        int dim, int arrayOffset, int linearIncr)
	{
        // Linear index = i0 + i1*d0 + i2*d0*d1 + ..., so the first index varies fastest. With dims
        // {2, 3}, [1][2] maps to 1 + 2*2 = 5.
        int dimLength = dims[dim];
        // Clamped to the actual length, so a short sub-array is not overrun; elements beyond
        // dims[dim] are skipped.
        int len = Math.min(dimLength, Array.getLength(array));
        // Stride for the next dimension is the product of the dimensions so far.
        int myIncr = linearIncr * dimLength;
        if (array.getClass().getComponentType().isArray())
        {
            for (int i=0; i<len; i++)
            {
                storeElements(Array.get(array, i), dims, linear, toLinear,
                    dim + 1, arrayOffset, myIncr);
                arrayOffset += linearIncr;
            }
        }
        else
        {
            for (int i=0; i<len; i++)
            {
                if (toLinear)
                {
                    Array.set(linear, arrayOffset, Array.get(array, i));
                }
                else
                {
                    Array.set(array, i, Array.get(linear, arrayOffset));
                }
                arrayOffset += linearIncr;
            }
        }
    }
}
