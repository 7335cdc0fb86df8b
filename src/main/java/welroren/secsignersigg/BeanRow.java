/*
 * Wraps one bean shown as a table row and orders rows for sorting. compareTo asks the owning
 * BeanTableModel for the getter of its current sort column, so the model has to set its sort
 * column before calling Collections.sort. The checked flag is only read by the model when no check
 * getter is configured.
 */
package welroren.secsignersigg;

import java.lang.reflect.Method;
import java.math.BigInteger;

class BeanRow implements Comparable<BeanRow>
{
    /**
     * Back-reference used only to fetch the current sort getter in compareTo.
     */
    private BeanTableModel model;

    private Object bean;

    private boolean checked;

    public BeanRow(Object bean, BeanTableModel model)
    {
        this.bean = bean;
        this.model = model;
    }

    public Object getBean()
    {
        return this.bean;
    }

    public void setChecked(boolean aCheck)
    {
        this.checked = aCheck;
    }

    public boolean isChecked()
    {
        return this.checked;
    }

    /**
     * Orders by the model's current sort column, so the result changes when the sort column
     * changes. Getter failures and non-Comparable values compare as equal; null values sort first.
     */
    @SuppressWarnings("unchecked")
    @Override
    public int compareTo(BeanRow otherRow)
    {
        if (otherRow == null) return 0;

        Method sortGetter = this.model.getSortGetter();
        Object a;
        try
        {
            a = sortGetter.invoke(this.bean, new Object[0]);
        }
        catch (Exception ex)
        {
            Log.logException(ex);
            return 0;
        }
        Object b;
        try
        {
            b = sortGetter.invoke(otherRow.bean, new Object[0]);
        }
        catch (Exception ex)
        {
            Log.logException(ex);
            return 0;
        }

        if (a == null || b == null)
        {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (!(a instanceof Comparable))
        {
            return 0;
        }
        if (!(b instanceof Comparable))
        {
            return 0;
        }

        // Two strings that both parse as integers compare numerically, so "9" sorts before "10".
        // If either fails to parse, as with "9" and "x", they fall back to a case-insensitive text
        // comparison.
        if (a instanceof String && b instanceof String)
        {
            String aStr = (String) a;
            String bStr = (String) b;
            try
            {
                BigInteger aDec = new BigInteger(aStr);
                BigInteger bDec = new BigInteger(bStr);
                return aDec.compareTo(bDec);
            }
            catch (Exception ignored)
            {
            }

            return aStr.compareToIgnoreCase(bStr);
        }

        // Any other pair of Comparable values uses the natural ordering of a, through a raw cast.
        Comparable aComp = (Comparable) a;
        return aComp.compareTo(b);
    }

}
