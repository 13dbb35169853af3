/*
 * Models one row of the materials table together with the controls shown in that row. A row whose
 * id is 0 is the blank entry row: it gets the add icon and hides its open button and both combo
 * boxes, while any other id gets the delete icon. The two combo boxes list the controller's shared
 * materialsTypeData and levelsData and preselect the entry whose id matches. A new choice updates
 * this object and, for a stored row, writes the column to tblmaterials through
 * controller.runQuery. Both lists must be filled before construction, since only the constructor
 * reads them.
 */
package com.quanovex.sortea.model;

import com.quanovex.sortea.view.FXMLMainController;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.image.ImageView;

public class Materials {
    private final IntegerProperty id;
    private final IntegerProperty matTypeId;
    private final StringProperty description;
    private final IntegerProperty level;
    private final StringProperty path;
    /**
     * Supplied by the caller; the constructor gives it its icon, minimum width and action handler.
     */
    private Button button;
    private Button openButton;
    private FXMLMainController controller;
    private final String buttonKind;
    private ComboBox chbType;
    private ComboBox chbLevel;

    private void chbTypeHandler(MaterialsType e) {
    }

    /**
     * Every Integer argument is unboxed into a property, so a null id, matTypeId or level throws a
     * NullPointerException; button and controller are dereferenced here and must not be null
     * either.
     */
    public Materials(Integer id, Integer matTypeId, String description, Integer level, String path, Button button,
            FXMLMainController controller) {
        this.id = new SimpleIntegerProperty(id);
        this.matTypeId = new SimpleIntegerProperty(matTypeId);
        this.description = new SimpleStringProperty(description);
        this.level = new SimpleIntegerProperty(level);
        this.path = new SimpleStringProperty(path);

        this.button = button;
        this.openButton = new Button("...");
        this.button.setMinWidth(30);
        this.openButton.setMinWidth(30);
        this.chbType = new ComboBox();
        this.chbLevel = new ComboBox();
        // The id alone decides the row kind: 0 gives "add" and any other id gives "del". The value
        // stays fixed even if setId changes the id later.
        this.buttonKind = (id.equals(0) ? "add" : "del");
        // The open button shows only on stored rows: id 7 shows it, id 0 hides it.
        this.openButton.setVisible(!id.equals(0));

        if (buttonKind.equals("del")) {
            button.setGraphic(new ImageView("/assets/icons/del16.png"));
            this.chbType.setVisible(true);
            this.chbLevel.setVisible(true);
        } else {
            button.setGraphic(new ImageView("/assets/icons/add16.png"));
            this.chbType.setVisible(false);
            this.chbLevel.setVisible(false);
        }

        this.controller = controller;
        // setItems shares the controller's list rather than copying it, so every row's combo box
        // shows later changes to that list.
        this.chbType.setItems(this.controller.materialsTypeData);
        int size = this.controller.materialsTypeData.size();
        // The scan has no break, so if two types share the id the last one stays selected; when
        // none matches, nothing is selected and the combo box starts empty.
        for (int i = 0; i < size; i++) {
            if (this.controller.materialsTypeData.get(i).getId().equals(matTypeId)) {
                this.chbType.getSelectionModel().select(i);
            }
        }
        // chbLevel
        this.chbLevel.setItems(this.controller.levelsData);
        size = this.controller.levelsData.size();
        for (int i = 0; i < size; i++) {
            if (this.controller.levelsData.get(i).getId().equals(level)) {
                this.chbLevel.getSelectionModel().select(i);
            }
        }

        // Handlers are attached only after the preselection above, so choosing the initial items
        // neither runs them nor sends an update.
        this.button.setOnAction((e) -> {
            controller.buttonMaterialsHandler(this);
        });
        this.openButton.setOnAction((e) -> {
            controller.buttonMaterialsOpenHandler(this);
        });
        // chbType
        this.chbType.setOnAction((e) -> {
            // The selection can be empty, for example after the list is cleared, so a null item is
            // ignored.
            if (this.chbType.getSelectionModel().getSelectedItem() != null) {
                MaterialsType mat = (MaterialsType) this.chbType.getSelectionModel().getSelectedItem();
                setMatTypeId(mat.getId());
                // A blank row is not in the table yet, so for id 0 only the in-memory value
                // changes. For a stored row with id 12 and a chosen type with id 3, the text sent
                // is update tblmaterials set mat_type_id = 3 where id = 12.
                if (!getId().equals(0)) {
                    String qryStr = "update tblmaterials set mat_type_id = " + mat.getId() + " where id = "
                            + getId();
                    System.out.println(qryStr);
                    controller.runQuery(qryStr);
                }
            }
        });
        // chbLevel
        this.chbLevel.setOnAction((e) -> {
            if (this.chbLevel.getSelectionModel().getSelectedItem() != null) {
                Levels selectedLevel = (Levels) this.chbLevel.getSelectionModel().getSelectedItem();
                setLevel(selectedLevel.getId());
                // Same rule as for the type: level 2 chosen on row 12 sends update tblmaterials
                // set level = 2 where id = 12, and the blank row sends nothing.
                if (!getId().equals(0)) {
                    String qryStr = "update tblmaterials set level = " + selectedLevel.getId() + " where id = " + getId();
                    System.out.println(qryStr);
                    controller.runQuery(qryStr);
                }
            }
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

    public Integer getMatTypeId() {
        return matTypeId.get();
    }

    public void setMatTypeId(Integer matTypeId) {
        this.matTypeId.set(matTypeId);
    }

    public IntegerProperty matTypeIdProperty() {
        return matTypeId;
    }

    public String getDescription() {
        return description.get();
    }

    public void setDescription(String description) {
        this.description.set(description);
    }

    public StringProperty descriptionProperty() {
        return description;
    }

    public Integer getLevel() {
        return level.get();
    }

    public void setLevel(int level) {
        this.level.set(level);
    }

    public IntegerProperty levelProperty() {
        return level;
    }

    public String getPath() {
        return path.get();
    }

    public void setPath(String path) {
        this.path.set(path);
    }

    public StringProperty pathProperty() {
        return path;
    }

    /**
     * Replacing a control through this or the other control setters does not carry over the icon,
     * minimum width, items or action handler that the constructor gave the old one.
     */
    public void setButton(Button button) {
        this.button = button;
    }

    public Button getButton() {
        return button;
    }

    public void setOpenButton(Button openButton) {
        this.openButton = openButton;
    }

    public Button getOpenButton() {
        return openButton;
    }

    public void setChbType(ComboBox chbType) {
        this.chbType = chbType;
    }

    public ComboBox getChbType() {
        return this.chbType;
    }

    public void setChbLevel(ComboBox chbLevel) {
        this.chbLevel = chbLevel;
    }

    public ComboBox getChbLevel() {
        return this.chbLevel;
    }
}
