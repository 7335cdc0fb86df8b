/*
 * Shows a list of beans in a Swing table by reflection. For each configured column, the
 * constructor resolves a getX getter and an optional setX setter from the options, and cells are
 * read and written by invoking them on the bean held in each BeanRow. An optional leading check
 * column shifts every view column index by one relative to the getter, setter and editable lists.
 * Its state comes either from a configured check field or from the BeanRow's own flag. Sorting
 * sets sortColumn before calling Collections.sort, because BeanRow.compareTo reads the sort getter
 * back from this model.
 */
package welroren.secsignersigg;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.swing.table.AbstractTableModel;

import welroren.common.GeneralOptions;

class BeanTableModel extends AbstractTableModel
{
    /**
     * View column headers. With a check column, index 0 holds a blank header and the data headers
     * follow, so this list is one longer than the getter list.
     */
    private List<String> columnNames;

    private ArrayList<BeanRow> rows = new ArrayList<BeanRow>();

    /**
     * One getter per data column, in configuration order; the setters list runs parallel and holds
     * null where no matching setter was found.
     */
    private List<Method> getters;

    private List<Method> setters;

    /**
     * Indexed by data column, not view column; every entry is false until setEditable is called.
     */
    private boolean[] editable;

    /**
     * A view column index, so with a check column the value 1 is the first data column.
     */
    private int sortColumn;

    /**
     * When true, rows are kept in the reverse of compareTo order; isAscending reports the negation
     * of this flag.
     */
    private boolean ascending;

    private boolean hasCheckColumn;

    private Method checkGetter;

    private Method checkSetter;

    /**
     * The integer value of the check field that counts as checked.
     */
    private int checkTrueValue;

    private Method rowItalicsGetter;

    private int rowItalicsTrueValue;

    @SuppressWarnings("rawtypes")
    public BeanTableModel(String tableName, int numberOfColumns, Class bean, GeneralOptions options, boolean hasCheckColumn)
        throws ConfigException
    {
        this.columnNames = new ArrayList<String>(numberOfColumns);
        this.getters = new ArrayList<Method>(numberOfColumns);
        this.setters = new ArrayList<Method>(numberOfColumns);
        this.editable = new boolean[numberOfColumns];
        if (hasCheckColumn)
        {
            this.columnNames.add(" ");
            this.hasCheckColumn = true;
            // Starts sorting on the first data column rather than on the check column.
            this.sortColumn = 1;
        }

        String checkFieldName = options.getTableCheckFieldName(tableName);
        // Once a check field name is configured, its getter and setter must both exist; a missing
        // one fails construction, unlike the per-column setters below.
        if (null != checkFieldName)
        {
            String getMethodName = "get" + checkFieldName;
            try
            {
                this.checkGetter = bean.getMethod(getMethodName, new Class[0]);
            }
            catch (Exception ex)
            {
                throw new ConfigException("Cannot get checkfield table method " + getMethodName + ": " + ex, ex);
            }
            String setMethodName = "set" + checkFieldName;
            try
            {
                // The setter is looked up with the getter's return type, so a setX overload that
                // takes a different type is not found.
                this.checkSetter = bean.getMethod(setMethodName, new Class[] { this.checkGetter.getReturnType() });
            }
            catch (Exception ex)
            {
                throw new ConfigException("Cannot get checkfield table method " + setMethodName + ": " + ex, ex);
            }
            this.checkTrueValue = options.getTableCheckFieldTrueValue(tableName);
        }

        String rowItalicFieldName = options.getTableRowItalicsFieldName(tableName);
        if (null != rowItalicFieldName)
        {
            String getRowItalicMethodName = "get" + rowItalicFieldName;
            try
            {
                this.rowItalicsGetter = bean.getMethod(getRowItalicMethodName, new Class[0]);
            }
            catch (Exception ex)
            {
                throw new ConfigException("Cannot get row-italics table method " + getRowItalicMethodName + ": " + ex, ex);
            }
            this.rowItalicsTrueValue = options.getTableRowItalicsFieldTrueValue(tableName);
        }

        // Column i of the options maps to getter index i and to view column i, or to view column i
        // + 1 when there is a check column.
        for (int i = 0; i < numberOfColumns; i++)
        {
            String columnName = options.getTableColumnDisplayName(tableName, i);
            this.columnNames.add(columnName);

            String fieldName = options.getTableColumnName(tableName, i);

            String getMethodName = "get" + fieldName;
            Method getter;
            try
            {
                getter = bean.getMethod(getMethodName, new Class[0]);
            }
            catch (Exception ex)
            {
                throw new ConfigException("Cannot get table method " + getMethodName + ": " + ex, ex);
            }
            this.getters.add(getter);

            String setMethodName = "set" + fieldName;
            Class returnType = getter.getReturnType();
            Method setter = null;
            try
            {
                setter = bean.getMethod(setMethodName, new Class[] { returnType });
            }
            catch (Exception ex)
            {
                // A missing setter is only logged; the column stays readable, and setValueAt
                // ignores writes to it.
                Log.logException(ex);
                Log.info("Cannot get table set method " + setMethodName + ": " + ex);
            }
            this.setters.add(setter);
        }
    }

    /**
     * columnIndex is a data column index; with a check column, view column 3 corresponds to index
     * 2.
     */
    public void setEditable(int columnIndex, boolean isEditable)
    {
        this.editable[columnIndex] = isEditable;
    }

    public void sortByColumn(int sortColumn)
    {
        // Selecting the same column again flips the flag; a different column always starts with
        // the flag false, which keeps compareTo order.
        if (this.sortColumn == sortColumn)
        {
            this.ascending = !this.ascending;
        }
        else
        {
            this.ascending = false;
        }

        // Must be assigned before sorting, because compareTo reads the sort getter through this
        // field.
        this.sortColumn = sortColumn;
        Collections.sort(this.rows);

        // Builds a new list by inserting each row at the front, so sorted [a, b, c] becomes [c, b,
        // a].
        if (this.ascending)
        {
            ArrayList<BeanRow> rev = new ArrayList<BeanRow>();
            for (BeanRow row : this.rows)
            {
                rev.add(0, row);
            }
            this.rows = rev;
        }

        fireTableDataChanged();
    }

    final boolean isSortColumn(int column)
    {
        return column == this.sortColumn;
    }

    /**
     * True when the flag is false, that is, when rows are left in compareTo order with nulls and
     * smaller values first.
     */
    final boolean isAscending()
    {
        return !this.ascending;
    }

    final Method getSortGetter()
    {
        int sortIndex = this.sortColumn;
        // With a check column, view column 2 maps to getter 1; column 0, the check column itself,
        // stays 0 and so sorts by the first data column.
        if (this.hasCheckColumn && this.sortColumn > 0)
        {
            sortIndex--;
        }

        Method sortGetter = this.getters.get(sortIndex);
        return sortGetter;
    }

    public void addRow(Object bean, boolean sort, boolean isUpdate)
    {
        this.rows.add(new BeanRow(bean, this));
        // Without sort, the row is appended at the end. Without isUpdate, no event is fired, so
        // the caller has to fire one, for example through refresh.
        if (sort)
        {
            Collections.sort(this.rows);
            if (this.ascending)
            {
                Collections.reverse(this.rows);
            }
        }

        if (isUpdate)
        {
            fireTableDataChanged();
        }
    }

    public void refresh()
    {
        Collections.sort(this.rows);
        if (this.ascending)
        {
            Collections.reverse(this.rows);
        }
        fireTableDataChanged();
    }

    public void clearRows()
    {
        // The size is taken before clearing so the deleted range can be reported; an empty table
        // fires no event.
        int size = this.rows.size();
        this.rows.clear();

        if (size > 0)
        {
            fireTableRowsDeleted(0, size - 1);
        }
    }

    @Override
    public String getColumnName(int col)
    {
        String columnName = this.columnNames.get(col);
        return columnName;
    }

    @Override
    public int getRowCount()
    {
        return this.rows.size();
    }

    @Override
    public int getColumnCount()
    {
        return this.columnNames.size();
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex)
    {
        BeanRow row = this.rows.get(rowIndex);
        int getterIndex = columnIndex;

        Object result = null;
        // For the check column, isChecked yields a non-null Boolean, so the getter branch below is
        // skipped and the getterIndex of -1 is never used.
        if (this.hasCheckColumn)
        {
            getterIndex--;
            if (columnIndex == 0)
            {
                result = isChecked(rowIndex);
            }
        }

        if (null == result)
        {
            Method getter = this.getters.get(getterIndex);
            try
            {
                // A null from the getter is returned as null. An exception thrown inside the
                // getter shows as "***", and a reflection failure such as an access error shows as
                // "###"; both are logged.
                result = getter.invoke(row.getBean(), new Object[0]);
            }
            catch (InvocationTargetException iex)
            {
                Log.logException(iex.getTargetException());
                return "***";
            }
            catch (Exception ex)
            {
                Log.logException(ex);
                return "###";
            }
        }

        // A new SimpleDateFormat is built on each call, and the Date becomes a String;
        // getColumnClass reports String for such columns to match.
        if (result instanceof Date)
        {
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US);
            return sdf.format((Date) result);
        }

        return result;
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex)
    {
        BeanRow row = this.rows.get(rowIndex);
        int setterIndex = columnIndex;
        if (this.hasCheckColumn)
        {
            setterIndex--;
        }
        // The check column maps to index -1 and is rejected here, so check state can only change
        // through setChecked.
        if (setterIndex < 0 || !this.editable[setterIndex])
        {
            return;
        }
        Method setter = this.setters.get(setterIndex);
        if (null == setter)
        {
            Log.info("No set method for row " + rowIndex + ", columnIndex " + columnIndex);
            return;
        }
        try
        {
            // aValue is passed unchanged and must already fit the setter's parameter type, which
            // is the getter's return type; otherwise the invoke fails and is logged.
            setter.invoke(row.getBean(), new Object[] { aValue });
        }
        catch (InvocationTargetException iex)
        {
            Log.logException(iex.getTargetException());
        }
        catch (Exception ex)
        {
            Log.logException(ex);
        }
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex)
    {
        int index = columnIndex;
        if (this.hasCheckColumn)
        {
            // The check column is never editable through the table; setChecked changes it instead.
            if (columnIndex == 0)
            {
                return false;
            }
            index--;
        }

        return this.editable[index];
    }

    @Override
    public Class getColumnClass(int columnIndex)
    {
        int index = columnIndex;
        if (this.hasCheckColumn)
        {
            index--;
            if (columnIndex == 0)
            {
                // Returning Boolean makes JTable use its checkbox renderer and editor for this
                // column.
                return Boolean.class;
            }
        }

        Class returnType = this.getters.get(index).getReturnType();
        if (returnType.equals(Date.class))
        {
            return String.class;
        }
        return returnType;
    }

    public Object getBean(int rowIndex)
    {
        BeanRow row = this.rows.get(rowIndex);
        return row.getBean();
    }

    public int indexOf(BaseConfig bean)
    {
        for (int i = 0; i < this.rows.size(); i++)
        {
            BeanRow row = this.rows.get(i);
            Object rowBean = row.getBean();
            // Compares using the bean's equals method and returns the first matching row index, or
            // -1 if there is none.
            if (rowBean.equals(bean))
            {
                return i;
            }
        }
        return -1;
    }

    public boolean isChecked(int rowIndex)
    {
        BeanRow row = this.rows.get(rowIndex);
        // Without a check getter, the in-memory flag of the BeanRow is used.
        if (null == this.checkGetter)
        {
            return row.isChecked();
        }

        try
        {
            Object result = this.checkGetter.invoke(row.getBean(), new Object[0]);
            // Integer and Long values are compared with checkTrueValue, and a Long is narrowed to
            // int first. Any other result is cast to Boolean, so a null or a non-Boolean value
            // throws, is logged, and yields false.
            if (result instanceof Integer)
            {
                int retInt = (Integer) result;
                return retInt == this.checkTrueValue;
            }
            else if (result instanceof Long)
            {
                long retLong = (Long) result;
                return (int) retLong == this.checkTrueValue;
            }
            else
            {
                boolean retBool = (Boolean) result;
                return retBool;
            }
        }
        catch (Exception ex)
        {
            Log.logException(ex);
        }
        return false;
    }

    /**
     * Does nothing unless the table has a check column. Integer and Long return types, wrapper or primitive, get
     * the configured true value or 0, everything else the Boolean itself. The row update event is
     * fired even when the setter failed.
     */
    public void setChecked(int rowIndex, boolean aCheck)
    {
        BeanRow row = this.rows.get(rowIndex);
        Object obj = row.getBean();
        if (this.hasCheckColumn)
        {
            // Without a check field, only the in-memory flag on the row changes. When checkSetter
            // is set, checkGetter is set too, because the constructor resolves both or fails.
            if (null == this.checkSetter)
            {
                row.setChecked(aCheck);
            }
            else
            {
                try
                {
                    Object parameter = aCheck;
                    if (this.checkGetter.getReturnType().equals(Integer.class) || this.checkGetter.getReturnType().equals(int.class))
                    {
                        parameter = aCheck ? this.checkTrueValue : 0;
                    }
                    else if (this.checkGetter.getReturnType().equals(Long.class) || this.checkGetter.getReturnType().equals(long.class))
                    {
                        parameter = aCheck ? (long) this.checkTrueValue : 0L;
                    }

                    this.checkSetter.invoke(obj, new Object[] { parameter });
                }
                catch (Exception ex)
                {
                    Log.logException(ex);
                }
            }
            fireTableRowsUpdated(rowIndex, rowIndex);
        }
    }

    /**
     * Follows the same value rules as isChecked but compares with rowItalicsTrueValue; when no
     * italics getter is configured, no row is italic.
     */
    public boolean isRowItalic(int rowIndex)
    {
        BeanRow row = this.rows.get(rowIndex);
        if (null == this.rowItalicsGetter)
        {
            return false;
        }

        try
        {
            Object result = this.rowItalicsGetter.invoke(row.getBean(), new Object[0]);
            if (result instanceof Integer)
            {
                int retInt = (Integer) result;
                return retInt == this.rowItalicsTrueValue;
            }
            else if (result instanceof Long)
            {
                long retLong = (Long) result;
                return (int) retLong == this.rowItalicsTrueValue;
            }
            else
            {
                boolean retBool = (Boolean) result;
                return retBool;
            }
        }
        catch (Exception ex)
        {
            Log.logException(ex);
        }
        return false;
    }

}
