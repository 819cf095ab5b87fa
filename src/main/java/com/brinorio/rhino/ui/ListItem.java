/*
 * Describes a list bound to a query of objects, shown either as a selector that writes the chosen
 * object into a second binding or as a clickable list with row actions. The constructor checks
 * that the collection is a query whose element type is an object type, and that any selection
 * binding has that same object type. Adding an action switches the stored list type to clickable,
 * while isSelectionList, isClickableList and isEditable are derived from whether a binding and
 * actions exist, not from the stored list type. Columns and actions live in mutable lists returned
 * by reference, so callers fill them through the getters.
 */
package com.brinorio.rhino.ui;

import com.brinorio.CodeError;
import com.brinorio.Evaluable;
import com.brinorio.FormatString;
import com.brinorio.ScriptError;
import com.brinorio.data.Item;
import com.brinorio.data.Query;
import com.brinorio.schema.ObjectType;
import com.brinorio.schema.QueryType;
import com.brinorio.schema.Type;
import com.brinorio.schema.UndefinedError;

import java.util.ArrayList;
import java.util.List;

public class ListItem extends ViewItem {
    private String collection;
    private FormatString emptyText;
    private String bind;
    private int listType;
    private ObjectType type;
    private List<Action> actions = new ArrayList<>();
    private List<InfoItem> columns = new ArrayList<>();

    /**
     * Maps a list type name to its constant: null or dropdown give LIST_SELECTOR, static gives
     * CLICKABLE_LIST, and any other name throws an UndefinedError.
     */
    public static int getListType(String type) throws CodeError {
        int listType = LIST_SELECTOR;
        if (type != null && !type.equals("dropdown")) {
            if (type.equals("static")) {
                listType = ListItem.CLICKABLE_LIST;
            } else {
                throw new UndefinedError(type, "is not a valid list type");
            }
        }
        return listType;
    }

    private static final int LIST_SELECTOR = 1;
    private static final int CLICKABLE_LIST = 2;

    public ListItem(View view, FormatString label, String collection, String bind, int listType, FormatString emptyText) throws CodeError {
        super(view, label);
        this.collection = collection;
        this.emptyText = emptyText;
        this.bind = bind;
        this.listType = listType;

        Type collType = view.getExpressionType(collection);
        if (collType == null) {
            throw new UndefinedError(collection);
        }
        if (!(collType instanceof QueryType)) {
            throw new UndefinedError(collection, "must be an array of objects");
        }
        QueryType queryType = (QueryType) collType;
        Type innerType = queryType.getElementType();
        if (!(innerType instanceof ObjectType)) {
            throw new UndefinedError(collection, "must be an array of objects");
        }
        this.type = (ObjectType) innerType;

        // A selection binding is optional; when present it must resolve to exactly the element
        // type of the collection, so a selector over a query of one object type cannot write into
        // a variable of another object type.
        if (bind != null) {
            Type type = view.getExpressionType(bind);
            if (type == null || !(type instanceof ObjectType)) {
                throw new UndefinedError(bind, "is not of type `" + this.type.getName() + "`");
            }

            if (!innerType.equals(type)) {
                throw new UndefinedError(bind, "is not of type `" + this.type.getName() + "`");
            }
        }
    }

    public void setListType(int listType) {
        this.listType = listType;
    }

    public void addAction(Action action) {
        actions.add(action);
        listType = CLICKABLE_LIST;
    }

    public List<Action> getActions() {
        return actions;
    }

    public List<InfoItem> getColumns() {
        return columns;
    }

    /**
     * True as soon as any column has a label, so one labelled column out of three is enough for a
     * header row.
     */
    public boolean hasHeaderRow() {
        boolean hasLabels = false;
        for (InfoItem column : columns) {
            if (column.getLabel() != null) {
                hasLabels = true;
                break;
            }
        }
        return hasLabels;
    }

    public boolean hasColumns() {
        return columns.size() > 0;
    }

    public Query getCollection(Evaluable scope) {
        return (Query) scope.evaluate(collection);
    }

    public Item getObject(Evaluable scope) {
        return (Item) scope.evaluate(bind);
    }

    public void setObject(Evaluable scope, Item item) throws ScriptError {
        scope.evaluate(bind, item);
    }

    /**
     * Falls back to the fixed text No data when no empty text was given.
     */
    public String getEmptyText(Evaluable scope) {
        return emptyText == null ? "No data" : emptyText.format(scope);
    }

    public ObjectType getType() {
        return type;
    }

    @Override
    public String getBinding() {
        return bind;
    }

    public int getListType() {
        return listType;
    }

    /**
     * A binding with no actions makes a selector; once addAction has run the list counts as
     * clickable even if it has a binding, and isEditable then turns false.
     */
    public boolean isSelectionList() {
        return bind != null && !isClickableList();
    }

    public boolean isClickableList() {
        return actions.size() > 0;
    }

    @Override
    public boolean isEditable() {
        return isSelectionList();
    }

    public static class Action {
        private FormatString label;
        private String onPress;

        public Action(FormatString label, String onPress) {
            this.label = label;
            this.onPress = onPress;
        }

        public String getOnPress() {
            return onPress;
        }

        public FormatString getLabel() {
            return label;
        }
    }
}
