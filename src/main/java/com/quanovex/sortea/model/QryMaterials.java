/*
 * Holds one material row of the selection window, with its type id, level id, level text and path
 * as JavaFX properties. It also wires a button supplied by the caller to
 * FXMLWinController.buttonQryMaterialsHandler. The handler receives the row itself, so it can read
 * the id, name and path of the chosen material.
 */
package com.quanovex.sortea.model;

import com.quanovex.sortea.view.FXMLWinController;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.image.ImageView;

/**
 * Row of the QRYMATERIALS view in the selection window. Its button adds the material to the
 * window's lesson.
 */
public class QryMaterials {

    private final IntegerProperty id;
    private final IntegerProperty matTypeId;
    private final StringProperty name;
    private final StringProperty description;
    private final IntegerProperty levelId;
    private final StringProperty level;
    private final StringProperty path;
    private Button button;
    private FXMLWinController controller;

    /**
     * The Integer arguments are unboxed into their properties, so a null id, matTypeId or levelId
     * throws NullPointerException. The button is not created here: its minimum width, graphic and
     * onAction are overwritten, replacing whatever the caller had set.
     */
    public QryMaterials(Integer id, Integer matTypeId, String name, String description, Integer levelId, String level, String path, Button button, FXMLWinController controller) {
        this.id = new SimpleIntegerProperty(id);
        this.matTypeId = new SimpleIntegerProperty(matTypeId);
        this.name = new SimpleStringProperty(name);
        this.description = new SimpleStringProperty(description);
        this.levelId = new SimpleIntegerProperty(levelId);
        this.level = new SimpleStringProperty(level);
        this.path = new SimpleStringProperty(path);
        this.button = button;
        this.button.setMinWidth(30);
        this.button.setGraphic(new ImageView("/assets/icons/add16.png"));
        this.controller = controller;
        // Each click passes this same row object to the controller.
        this.button.setOnAction((final ActionEvent event) -> {
            controller.buttonQryMaterialsHandler(this);
        });
    }

    public Integer getId() {
        return id.get();
    }

    public String getName() {
        return name.get();
    }

    public String getDescription() {
        return description.get();
    }

    public String getLevel() {
        return level.get();
    }

    public String getPath() {
        return path.get();
    }

    public Button getButton() {
        return button;
    }
}
