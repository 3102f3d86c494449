/*
 * Groups constants: one-letter string keys under descriptive names, and integer codes with
 * conversions between them and booleans.
 */
package com.zalvavo.sloume;

public class JConst
{
   public static class Key
   {
       /**
        * Each name maps to a distinct one-letter string, so a new key needs a letter not already
        * in use.
        */
       public static final String X= "x";
       public static final String Y= "y";
       public static final String DX= "d";
       public static final String DY= "e";
       public static final String NDX= "n";
       public static final String NDY= "o";
       public static final String ENDPOINT= "z";
       public static final String TIMESTAMP= "t";
       public static final String ACKNOWLEDGE= "a";
       public static final String RESPONSE= "r";
       public static final String FIRST= "f";
       public static final String PLAYER= "p";
       public static final String MODE= "m";
       public static final String RAND_SCORE= "q";
       public static final String HOSTCHANGE= "h";
       public static final String SYNCHRONIZE= "s";
       public static final String BALL = "b";
   }
    public static class Value
    {
        /**
         * TRUE and GAME share the value 1, and FALSE and CONNECT share 0, so a value alone cannot
         * tell them apart.
         */
        public static final int TRUE=1,FALSE=0,GAME=1,CONNECT=0;

        /**
         * Only exactly 1 is true; 0, 2 or -1 all give false.
         */
        public static boolean toBool(int value)
        {
            return value==TRUE;
        }
        public static int toInt(boolean ok)
        {
            return ok?TRUE:FALSE;
        }
    }

}
