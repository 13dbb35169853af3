/*
 * Wraps one extension value for a JavaFX list or table, with an add or delete button that forwards
 * clicks to the controller's extensions handler. toString returns the extension text, so controls
 * that render items through toString show just that text.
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

public class Extensions {

    private final IntegerProperty id;
    private final StringProperty extension;
    private Button button;
    private FXMLMainController controller;
    private final String buttonKind;
    
    public Extensions(Integer id, String extension, FXMLMainController controller){
        this.id = new SimpleIntegerProperty(id);
        this.extension = new SimpleStringProperty(extension);
        this.button = new Button("");
        this.button.setMinWidth(30);
        // An id of 0 means an add row and any other id a delete row; for example, id 3 gets the
        // delete icon. The choice is made once and later setId calls do not revisit it.
        buttonKind = id.equals(0) ? "add" : "del";
        if (buttonKind.equals("del"))
            this.button.setGraphic(new ImageView("/assets/icons/del16.png"));
        else
            this.button.setGraphic(new ImageView("/assets/icons/add16.png"));
        this.controller = controller;
        // The row itself is the only argument, so the handler works out the action from its id and
        // extension.
        this.button.setOnAction((final ActionEvent event) -> {
            controller.buttonExtensionsHandler(this);
        });
    }
    
    public Integer getId() {
        return id.get();
    }

    public void setId(Integer id) {
        this.id.set(id);
    }
    
    public IntegerProperty idProperty() {
        return id;
    }
    
    public String getExtension() {
        return extension.get();
    }

    public void setExtension(String extension) {
        this.extension.set(extension);
    }

    public StringProperty extensionProperty() {
        return extension;
    }
    
    public void setButton(Button button) {
        this.button = button;
    }

    public Button getButton() {
        return button;
    }
    
    @Override
    public String toString(){
        return this.getExtension();
    }
}
