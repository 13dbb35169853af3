/*
 * Holds a level's id and text as JavaFX properties next to a button made for the row. Id 0 marks
 * the table's entry row, which gets the add icon; every other id gets the delete icon. Both kinds
 * pass the row itself to controller.buttonLevelsHandler, which decides what a click does.
 */
package com.quanovex.sortea.model;

import com.quanovex.sortea.view.FXMLMainController;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.image.ImageView;

/**
 * Table row for a level, with its own add/delete button created here.
 */
public class Levels {

    private final IntegerProperty id;
    private final StringProperty level;
    private Button button;
    private FXMLMainController controller;
    private final String buttonKind;

    public Levels(Integer id, String level, FXMLMainController controller) {
        // A null id fails here, when it is unboxed into the property, before the add/delete check
        // below runs.
        this.id = new SimpleIntegerProperty(id);
        this.level = new SimpleStringProperty(level);
        this.button = new Button("");
        this.button.setMinWidth(30);
        buttonKind = id.equals(0) ? "add" : "del";
        if (buttonKind.equals("del"))
            this.button.setGraphic(new ImageView("/assets/icons/del16.png"));
        else
            this.button.setGraphic(new ImageView("/assets/icons/add16.png"));
        this.controller = controller;
        // The lambda captures this during construction, but it runs only on a click, after the
        // object is complete.
        this.button.setOnAction((final ActionEvent event) -> {
            controller.buttonLevelsHandler(this);
        });
    }

    public Integer getId() {
        return id.get();
    }

    public String getLevel() {
        return level.get();
    }

    public void setLevel(String level) {
        this.level.set(level);
    }

    /**
     * Editable cells bind to this property. setLevel and edits through it change only the
     * in-memory row.
     */
    public StringProperty levelProperty() {
        return level;
    }

    public Button getButton() {
        return button;
    }

    /**
     * Combo boxes show the level text.
     */
    @Override
    public String toString() {
        // A null level text makes toString return null.
        return this.getLevel();
    }
}
