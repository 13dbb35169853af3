/*
 * Models one material type, a name with a folder id and folder path, together with the add or
 * delete button of its table row. Id 0 marks the blank entry row and gets the add icon, while any
 * other id gets the delete icon. Clicking the button hands this object to
 * controller.buttonMaterialsTypeHandler. toString returns the name, which the combo boxes in
 * Materials and MaterialsTypeExt display for each type.
 */
package com.quanovex.sortea.model;

import com.quanovex.sortea.view.FXMLMainController;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.Button;
import javafx.scene.image.ImageView;

public class MaterialsType {
    private final IntegerProperty id;
    private final StringProperty name;
    private final StringProperty folderId;
    private final StringProperty folderPath;
    private Button button;
    private FXMLMainController controller;
    private final String buttonKind;

    /**
     * A null id throws when it is unboxed into the property. Unlike in Materials, the button is
     * built here rather than passed in.
     */
    public MaterialsType(Integer id, String name, String folderId, String folderPath, FXMLMainController controller) {
        this.id = new SimpleIntegerProperty(id);
        this.name = new SimpleStringProperty(name);
        this.folderId = new SimpleStringProperty(folderId);
        this.folderPath = new SimpleStringProperty(folderPath);

        this.button = new Button("");
        button.setMinWidth(30);
        // Fixed at construction: id 0 gives "add" and anything else gives "del", so a later setId
        // does not change the icon.
        this.buttonKind = (id.equals(0) ? "add" : "del");
        if (buttonKind.equals("del")) {
            button.setGraphic(new ImageView("/assets/icons/del16.png"));
        } else {
            button.setGraphic(new ImageView("/assets/icons/add16.png"));
        }

        this.controller = controller;
        this.button.setOnAction((e) -> {
            controller.buttonMaterialsTypeHandler(this);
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

    public String getName() {
        return name.get();
    }

    public void setName(String name) {
        this.name.set(name);
    }

    public StringProperty nameProperty() {
        return name;
    }

    public String getFolderId() {
        return folderId.get();
    }

    public void setFolderId(String folderId) {
        this.folderId.set(folderId);
    }

    public StringProperty folderIdProperty() {
        return folderId;
    }

    public String getFolderPath() {
        return folderPath.get();
    }

    public void setFolderPath(String folderPath) {
        this.folderPath.set(folderPath);
    }

    public StringProperty folderPathProperty() {
        return folderPath;
    }

    public void setButton(Button button) {
        this.button = button;
    }

    public Button getButton() {
        return button;
    }

    /**
     * ComboBox cells display items through toString, so this is the text each type shows in those
     * lists.
     */
    @Override
    public String toString() {
        return this.getName();
    }
}
