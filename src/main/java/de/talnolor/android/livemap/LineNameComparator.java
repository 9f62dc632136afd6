/*
 * Sorts line names so that digit runs starting at the same position in both names compare as
 * numbers, and everything else compares in plain string order. LiveMapManager uses it to key its
 * name-sorted line map.
 */
package de.talnolor.android.livemap;

import java.util.Comparator;

class LineNameComparator implements Comparator {
    final LiveMapManager manager;

    LineNameComparator(LiveMapManager liveMapManager) {
        this.manager = liveMapManager;
    }

    @Override
    public int compare(Object obj1, Object obj2) {
        // Both arguments are cast to String, so any other type throws ClassCastException.
        return compareNames((String)obj1, (String)obj2);
    }

    public int compareNames(String str, String str2)
    {
        int j;
        for (int i = 0; i < str.length() && i < str2.length(); i++)
        {
            char c1 = str.charAt(i);
            char c2 = str2.charAt(i);
            // At the first index where both names have a digit, the rest of each name is parsed as
            // one number. For example, "S2" against "S10" gives 2 and 10, so "S2" sorts first,
            // where string order would put "S10" first.
            if (Character.isDigit(c1) && Character.isDigit(c2))
            {
                try
                {
                    j = Integer.parseInt(str.substring(i));
                    int k = Integer.parseInt(str2.substring(i));
                    if (j != k)
                    {
                        if (j < k)
                        {
                            return -1;
                        }
                        else
                        {
                            return 1;
                        }
                    }
                }
                catch (Exception exception)
                {
                    // A tail that is not all digits, as in "S2a", makes parseInt throw, and string
                    // order decides.
                    return str.compareTo(str2);
                }
                // Equal numeric tails, such as "02" and "2", make the names compare as equal.
                return 0;
            }
            // The first pair of differing non-digits decides by string order, and so does one name
            // running out first.
            if (c1 != c2)
            {
                return str.compareTo(str2);
            }
        }

        return str.compareTo(str2);
    }
}
