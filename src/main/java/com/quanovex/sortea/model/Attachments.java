/*
 * Holds one attachment row for a JavaFX table: its data as observable properties plus two buttons
 * created per row. Clicking either button passes this row to the matching controller handler,
 * which decides what to do with it. An id of 0 marks a row for adding an entry. Any other id marks
 * an existing entry, shown with a delete icon. The icon is chosen once, in the constructor.
 */
package com.quanovex.sortea.model;

import com.quanovex.sortea.view.FXMLMainController;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;

public class Attachments {
    
    private final IntegerProperty id;
    private final StringProperty description;
    private final StringProperty path;
    private Button button;
    private Button permissionButton;
    private FXMLMainController controller;
    /**
     * Holds "add" or "del", fixed from the id given to the constructor; later setId calls change
     * neither this value nor the icon.
     */
    private String buttonKind;
    private final StringProperty listType;
    
    public Attachments(Integer id, String listType, String description, String path, FXMLMainController controller) {
        // The Integer id is unboxed here, so a null id throws NullPointerException before any
        // button is set up.
        this.id = new SimpleIntegerProperty(id);
        this.listType = new SimpleStringProperty(listType);
        this.description = new SimpleStringProperty(description);
        this.path = new SimpleStringProperty(path);
        
        this.button = new Button();
        this.permissionButton = new Button();
        
        this.button.setMinWidth(30);
        this.permissionButton.setMinWidth(30);
        
        //Setting the deleteButton
        buttonKind = id.equals(0) ? "add" : "del";
        // Example: id 0 gives "add" and the add icon, while id 42 gives "del" and the delete icon.
        // Since buttonKind holds only those two values, the add branch covers every id except 0.
        if (buttonKind.equals("del")) {
            this.button.setGraphic(new ImageView("/assets/icons/del16.png"));
        } else if (buttonKind.equals("add")) {
            this.button.setGraphic(new ImageView("/assets/icons/add16.png"));
        }
        
        //setting permission button
        ImageView permissionImageView = new ImageView("/assets/icons/show_part.png");
        // Scales the permission icon to 16 by 16 pixels whatever the size of the image file.
        permissionImageView.fitHeightProperty().set(16);
        permissionImageView.fitWidthProperty().set(16);
        this.permissionButton.setGraphic(permissionImageView);
        this.permissionButton.setTooltip(new Tooltip("Share GDrive link."));
        
        this.controller = controller;
        // Both handlers receive the row itself, so the controller can read its id, path and list
        // type to decide what to do.
        this.button.setOnAction((final ActionEvent event) -> {
            controller.buttonActionHandler(this);
        });
        this.permissionButton.setOnAction((final ActionEvent event) -> {
            controller.buttonPermissionHandler(this);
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
    
    public String getDescription() {
        return description.get();
    }
    
    public void setDescription(String description) {
        this.description.set(description);
    }
    
    public StringProperty descriptionProperty() {
        return description;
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
    
    public String getListType() {
        return listType.get();
    }
    
    public void setListType(String listType) {
        this.listType.set(listType);
    }
    
    public StringProperty listTypeProperty() {
        return listType;
    }
    
    /**
     * Replacing a button only swaps the reference. The new button gets no icon, minimum width or
     * click handler from this class.
     */
    public void setButton(Button button) {
        this.button = button;
    }
    
    public Button getButton() {
        return button;
    }
    
    public void setPermissionButton(Button permissionButton) {
        this.permissionButton = permissionButton;
    }
    
    public Button getPermissionButton() {
        return permissionButton;
    }
}
