package com.quanovex.sortea.model;

import javafx.scene.control.cell.TextFieldTableCell;
import javafx.util.converter.IntegerStringConverter;

/**
 * Whole-number cell edited in place. Enter commits the edit, which fires the column's onEditCommit.
 */
public class EditableIntegerTableCell<S> extends TextFieldTableCell<S, Integer> {

    public EditableIntegerTableCell() {
        super(new IntegerStringConverter());
    }
}
