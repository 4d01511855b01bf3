/*
 * Maps a template's columns onto a flat array of named value slots. A ranged column gets a plain
 * slot plus lower- and upper-bound slots, named with the _MIN- and _MAX- prefixes. One constructor
 * derives this layout from a Template and the other rebuilds it from slot names; bindParams then
 * reattaches columns by display name. buildValues packs per-parameter values and filter ranges
 * into an array, and createView wraps such an array in a selection that reads the same slots back.
 * params and slotNames must describe one layout, since every index a Slot holds points into an
 * array sized by slotNames.
 */
package app.items;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParamTemplate implements Template {

    // Slot kinds: 109 marks a lower bound, 77 an upper bound, 86 a plain value.

    public static abstract class ValueSource implements IndexedValues, Filter, Selection {

        /**
         * Subclasses say whether a parameter has bounds and return its value for a given slot
         * kind; get and getCriteria are built only on these two.
         */
        public abstract boolean hasRange(int index);
        public abstract Object getBound(int index, short operator);

        public ValueSource() {
        }

        @Override
        public Object get(int index) {
            return getBound(index, (short) 86);
        }

        @Override
        public Enumeration<Criterion> getCriteria(int index) {
            // A parameter without bounds reports no criteria by returning null, not an empty
            // enumeration.
            if (!hasRange(index)) {
                return null;
            }
            Object min = getBound(index, (short) 109);
            Object max = getBound(index, (short) 77);
            // The lower and upper bound values become the range whose criteria are returned.
            return new RangeBuilder().setRange(min, max).criteria();
        }

        /**
         * Returns itself, so one object serves as the values, the filter and the selection at
         * once.
         */
        @Override
        public IndexedValues getItem() {
            return this;
        }

        @Override
        public Filter getFilter() {
            return this;
        }
    }

    /**
     * A read-only text column for one parameter. index is its plain slot, minIndex and maxIndex
     * are its bound slots or null, and param is the template column it is bound to, if any.
     */
    public static class Slot implements Column {
        public int index;
        public Integer minIndex;
        public Integer maxIndex;
        public String name;
        public Column param;

        @Override
        public ColumnRole getContent() {
            return ColumnRole.GENERIC;
        }

        @Override
        public String getDescription() {
            return null;
        }

        @Override
        public Object getDefaultValue() {
            return null;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public ColumnOption[] getOptions() {
            return null;
        }

        @Override
        public String getPattern() {
            return null;
        }

        public Column getSourceParam() {
            return param;
        }

        @Override
        public boolean isRequired() {
            return false;
        }

        @Override
        public ColumnType getType() {
            return ColumnType.TEXT;
        }

        @Override
        public ColumnAccess getAccess() {
            return ColumnAccess.READONLY;
        }

        public boolean hasRange() {
            // Either bound alone counts as a range, so code reading a bound must still check that
            // index for null.
            return minIndex != null || maxIndex != null;
        }

        /**
         * Any kind other than the lower or upper bound code replaces the plain index; returns this
         * for chaining.
         */
        public Slot setRangeIndex(short op, int index) {
            switch (op) {
            default:
                this.index = index;
                break;
            case 109:
                this.minIndex = index;
                break;
            case 77:
                this.maxIndex = index;
                break;
            }
            return this;
        }

        public Slot(int index, String name, Column param, boolean range) {
            this.index = index;
            this.name = name;
            this.param = param;
            // The bounds take the two slots right after the plain one, e.g. index 4 gives min 5
            // and max 6.
            if (range) {
                this.minIndex = index + 1;
                this.maxIndex = this.index + 2;
            }
        }

        public Slot(int index, String name) {
            this(index, name, null, false);
        }
    }
    /**
     * One entry per parameter in parameter order; the indices in each entry point into arrays laid
     * out by slotNames.
     */
    public ParamTemplate.Slot[] params;

    public String[] slotNames;

    public String name;

    /**
     * Example: "_MIN-price" gives the lower-bound code, "_MAX-price" the upper, and "price" the
     * plain code.
     */
    public static short kindOf(String name) {
        if (name.startsWith("_MIN-")) {
            return 109;
        }
        if (name.startsWith("_MAX-")) {
            return 77;
        }
        return 86;
    }

    public static String displayName(Column column) {
        // Uses the help text of an extended column when it is non-null, otherwise the column name.
        String fullName = column instanceof DefaultTemplate.ExtendedColumn ? ((DefaultTemplate.ExtendedColumn) column).getHelpText() : null;
        return fullName == null ? column.getName() : fullName;
    }

    public ParamTemplate(String name, String[] slotNames) {
        this.name = name;
        this.slotNames = slotNames;
        // The first pass records a Slot for every plain name, so a bound name finds its base
        // wherever it appears. With duplicate plain names, the last occurrence's Slot is kept and
        // is added once per occurrence.
        Map<String,ParamTemplate.Slot> crossings = new HashMap<String,ParamTemplate.Slot>(slotNames.length);
        for (int i = 0; i < slotNames.length; ++i) {
            if (kindOf(slotNames[i]) != 86) {
                continue;
            }
            crossings.put(slotNames[i], new ParamTemplate.Slot(i, slotNames[i]));
        }
        List<ParamTemplate.Slot> newParams =
            new ArrayList<ParamTemplate.Slot>(slotNames.length);
        for (int i = 0; i < slotNames.length; ++i) {
            short slotOp = kindOf(slotNames[i]);
            if (slotOp == 86) {
                newParams.add(crossings.get(slotNames[i]));
                continue;
            }
            // strip the "_MIN-" / "_MAX-" prefix to find the base slot
            ParamTemplate.Slot param = crossings.get(slotNames[i].substring(5));
            // A bound name with no matching plain name becomes a plain slot of its own at its
            // position, e.g. "_MAX-w" when no "w" exists.
            if (param == null) {
                newParams.add(new ParamTemplate.Slot(i, slotNames[i]));
                continue;
            }
            // A matched bound name adds no entry to params; it only records its position on the
            // base slot.
            param.setRangeIndex(slotOp, i);
        }
        params = newParams
            .toArray(new ParamTemplate.Slot[newParams.size()]);
    }

    public ParamTemplate(Template t) {
        this.name = t.getName();
        this.params = new ParamTemplate.Slot[t.getColumnCount()];
        List<String> slotNames = new ArrayList<String>();
        // params is indexed by column position i1, while slot indices run on i2, which advances
        // three for a ranged column. Example: numeric A, then text B gives A=0, _MIN-A=1,
        // _MAX-A=2, B=3, with names in that order. Passing getSlotNames to the other constructor
        // therefore rebuilds the same indices.
        for (int i1 = 0, i2 = 0; i1 < t.getColumnCount(); ++i1) {
            Column column = t.getColumn(i1);
            String cname = displayName(column);
            ColumnType type = column.getType();
            ParamTemplate.Slot param = new ParamTemplate.Slot(i2++, cname, column,
                    type.isNumericFor(column.getContent()));
            params[i1] = param;
            slotNames.add(cname);
            if (!param.hasRange()) {
                continue;
            }
            slotNames.add("_MIN-" + cname);
            slotNames.add("_MAX-" + cname);
            ++i2;
            ++i2;
        }
        this.slotNames = slotNames.toArray(new String[slotNames.size()]);
    }

    /**
     * Looks up each slot name among the template's display names and returns how many slots found
     * a column.
     */
    public int bindParams(Template t) {
        Map<String, Column> colMap =
                        new HashMap<String, Column>();
        for (int i = 0; i < t.getColumnCount(); ++i) {
            Column column = t.getColumn(i);
            colMap.put(ParamTemplate.displayName(column), column);
        }
        int bound = 0;
        for (int i = 0; i < params.length; ++i) {
            // Every slot is overwritten, so an unmatched name is reset to null; if display names
            // repeat, the last column wins.
            params[i].param = colMap.get(params[i].name);
            bound += params[i].param == null ? 0 : 1;
        }
        return bound;
    }

    /**
     * Identity here. buildValues passes each value through it on the way into the array, and
     * createView's getBound passes each value through encodeValue on the way out.
     */
    public Object decodeValue(ParamTemplate.Slot param, Object value) {
        return value;
    }

    public Object encodeValue(ParamTemplate.Slot param, Object value) {
        return value;
    }

    public Object[] buildValues(IndexedValues items,
            Filter filter) {
        // Slots not written below stay null.
        Object[] values = new Object[slotNames.length];
        for (int i = 0; i < params.length; ++i) {
            ParamTemplate.Slot param = params[i];
            // Values are written at each parameter's stored value and bound indices, and item i is
            // read by parameter position.
            values[param.index] = decodeValue(param, items.get(i));
            if (param.hasRange()) {
                Enumeration<Filter.Criterion> crit =
                        filter == null ? null : filter.getCriteria(i);
                // With no filter, or no criteria for this parameter, both bound slots are cleared
                // to null.
                if (crit == null) {
                    storeSlot(values, param.minIndex, null);
                    storeSlot(values, param.maxIndex, null);
                    continue;
                }
                // The range built from the criteria supplies the lower and upper values, each
                // decoded before storing.
                RangeBuilder range = new RangeBuilder().fromCriteria(crit);
                storeSlot(values, param.minIndex, decodeValue(param, range.getLowerValue()));
                storeSlot(values, param.maxIndex, decodeValue(param, range.getUpperValue()));
            }
        }
        return values;
    }

    /**
     * Skips a missing bound index, as when only one of the _MIN-/_MAX- names was present.
     */
    private static void storeSlot(Object[] values, Integer slotIndex, Object value) {
        if (slotIndex != null) {
            values[slotIndex] = value;
        }
    }

    /**
     * The view reads the passed array directly, so later writes to it are visible. Its index
     * arguments are parameter positions, as in buildValues.
     */
    public Selection createView(final Object[] values) {
        return new ValueSource() {

            @Override
            public boolean hasRange(int index) {
                return params[index].hasRange();
            }

            @Override
            public Object getBound(int ifield, short operator) {
                ParamTemplate.Slot param = params[ifield];
                Object value = null;
                // A missing bound index yields null before encodeValue is applied; any operator
                // other than the two bound codes reads the plain slot.
                switch (operator) {
                case 109:
                    if (param.minIndex != null) {
                        value = values[param.minIndex];
                    }
                    break;
                case 77:
                    if (param.maxIndex != null) {
                        value = values[param.maxIndex];
                    }
                    break;
                default:
                    value = values[param.index];
                }
                return encodeValue(param, value);
            }
        };
    }

    public String[] getSlotNames() {
        return slotNames;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int columnIndex(ColumnRole role) {
        // Reports no column for every role.
        return -1;
    }

    @Override
    public Column getColumn(int index) {
        // Index is a parameter position, not a slot index; params usually has fewer entries than
        // slotNames.
        return params[index];
    }

    @Override
    public int getColumnCount() {
        return params.length;
    }
}
