/*
 * Models one link between a material type and a file extension, shown as a table row with an add
 * or delete button and two combo boxes. Id 0 marks the blank entry row with the add icon; other
 * ids get the delete icon, and the button hands the row to controller.buttonMatExtHandler. The
 * combo boxes share the controller's materialsTypeData and extensionsData and preselect the
 * entries whose ids equal matId and extId. A new choice updates the row and, for a stored row, the
 * matching column of tblmaterials_type_ext. Those lists must be loaded before construction.
 */
package com.quanovex.sortea.model;

import com.quanovex.sortea.view.FXMLMainController;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.image.ImageView;

public class MaterialsTypeExt {
    private final IntegerProperty id;
    private final IntegerProperty matId;
    private final IntegerProperty extId;
    private Button button;

    /**
     * Swapping in another combo box leaves the new one without the items, selection and handler
     * that the constructor set on the original.
     */
    public void setChbMat(ComboBox chbMat) {
        this.chbMat = chbMat;
    }

    public ComboBox getChbMat() {
        return this.chbMat;
    }

    public void setChbExt(ComboBox chbExt) {
        this.chbExt = chbExt;
    }

    public ComboBox getChbExt() {
        return this.chbExt;
    }

    private FXMLMainController controller;
    private final String buttonKind;
    private ComboBox chbMat;
    private ComboBox chbExt;

    /**
     * Null Integer arguments throw when they are unboxed into the properties. The controller must
     * be set, because its lists are read here.
     */
    public MaterialsTypeExt(Integer id, Integer matId, Integer extId, FXMLMainController controller) {
        this.id = new SimpleIntegerProperty(id);
        this.matId = new SimpleIntegerProperty(matId);
        this.extId = new SimpleIntegerProperty(extId);
        this.button = new Button("");
        this.button.setMinWidth(30);

        this.chbMat = new ComboBox();
        this.chbExt = new ComboBox();
        // Fixed at construction: id 0 gives "add" and anything else gives "del".
        this.buttonKind = (id.equals(0) ? "add" : "del");
        if (buttonKind.equals("del")) {
            this.button.setGraphic(new ImageView("/assets/icons/del16.png"));
        } else {
            this.button.setGraphic(new ImageView("/assets/icons/add16.png"));
        }

        this.controller = controller;
        // load and select combobox materials types

        this.chbMat.setItems(this.controller.materialsTypeData);
        int size = this.controller.materialsTypeData.size();
        // Without a break the last matching type wins; if none matches, the combo box starts
        // empty.
        for (int i = 0; i < size; i++) {
            if (this.controller.materialsTypeData.get(i).getId().equals(matId)) {
                this.chbMat.getSelectionModel().select(i);
            }
        }
        // load and select combobox extensions

        this.chbExt.setItems(this.controller.extensionsData);
        size = this.controller.extensionsData.size();
        for (int i = 0; i < size; i++) {
            if (this.controller.extensionsData.get(i).getId().equals(extId)) {
                this.chbExt.getSelectionModel().select(i);
            }
        }
        // Handlers are added after preselection, so loading a row never sends an update.
        this.button.setOnAction((e) -> {
            controller.buttonMatExtHandler(this);
        });
        this.chbMat.setOnAction((e) -> {
            if (this.chbMat.getSelectionModel().getSelectedItem() != null) {
                MaterialsType mat = (MaterialsType) this.chbMat.getSelectionModel().getSelectedItem();
                setMatId(mat.getId());
                // Only stored rows are written: for row 5 and type 2 the text is update
                // tblmaterials_type_ext set mat_id = 2 where id = 5. The blank row keeps the
                // choice in matId only.
                if (!getId().equals(0)) {
                    String qryStr = "update tblmaterials_type_ext set mat_id = " + mat.getId() + " where id = "
                            + getId();
                    System.out.println(qryStr);
                    controller.runQuery(qryStr);
                }
            }
        });
        this.chbExt.setOnAction((e) -> {
            if (this.chbExt.getSelectionModel().getSelectedItem() != null) {
                Extensions ext = (Extensions) this.chbExt.getSelectionModel().getSelectedItem();
                setExtId(ext.getId());
                // Same pattern for the extension column: extension 4 on row 5 sends update
                // tblmaterials_type_ext set ext_id = 4 where id = 5, and nothing is sent for id 0.
                if (!getId().equals(0)) {
                    String qryStr = "update tblmaterials_type_ext set ext_id = " + ext.getId() + " where id = "
                            + getId();
                    System.out.println(qryStr);
                    controller.runQuery(qryStr);
                }
            }
        });

    }

    private void chbTypeHandler(MaterialsType e) {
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

    public Integer getMatId() {
        return matId.get();
    }

    public void setMatId(Integer matId) {
        this.matId.set(matId);
    }

    public IntegerProperty matIdProperty() {
        return matId;
    }

    public Integer getExtId() {
        return extId.get();
    }

    public void setExtId(int extId) {
        this.extId.set(extId);
    }

    public IntegerProperty extIdProperty() {
        return extId;
    }

    public void setButton(Button button) {
        this.button = button;
    }

    public Button getButton() {
        return button;
    }

}
