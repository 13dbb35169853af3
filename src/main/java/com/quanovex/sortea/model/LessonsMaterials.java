/*
 * Represents one table row joining a lesson with a teaching material, with fields from both held
 * as observable properties for table columns. Each row has two buttons: an add/delete button
 * supplied by the caller and an open button created here. Both pass this row to the controller,
 * the first to the materials handler and the second to the open handler. The id decides the add or
 * delete icon once, at construction.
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

public class LessonsMaterials {

    /**
     * Id of this joined row itself, separate from materialId and lessonId; a value of 0 makes the
     * row an add row.
     */
    private final IntegerProperty id;
    private final IntegerProperty materialId;
    private final IntegerProperty lessonId;
    /**
     * The lesson fields live on this row as their own properties, so changing them here does not
     * touch any Lesson object, and the reverse also holds.
     */
    private final StringProperty lessonDate;
    private final IntegerProperty lessonLength;
    private final StringProperty lessonNote;
    private final IntegerProperty matTypeId;
    private final StringProperty materialName;
    private final StringProperty materialDescription;
    /**
     * levelId holds the numeric key and level the display text. Setting one does not update the
     * other.
     */
    private final IntegerProperty levelId;
    private final StringProperty level;
    private final StringProperty path;
    private Button button;
    private Button openButton;
    private FXMLMainController controller;
    private final String buttonKind;
    
    /**
     * Every Integer argument is unboxed, so a null id, materialId, lessonId, lessonLength,
     * matTypeId or levelId throws NullPointerException. The button must be non-null because it is
     * configured here.
     */
    public LessonsMaterials(Integer id, Integer materialId, Integer lessonId, String lessonDate, Integer lessonLength, String lessonNote, Integer matTypeId, String materialName, String materialDescription, Integer levelId, String level, String path, Button button, FXMLMainController controller){
        this.id = new SimpleIntegerProperty(id);
        this.materialId = new SimpleIntegerProperty(materialId);
        this.lessonId = new SimpleIntegerProperty(lessonId);
        this.lessonDate = new SimpleStringProperty(lessonDate);
        this.lessonLength = new SimpleIntegerProperty(lessonLength);
        this.lessonNote = new SimpleStringProperty(lessonNote);
        this.matTypeId = new SimpleIntegerProperty(matTypeId);
        this.materialName = new SimpleStringProperty(materialName);
        this.materialDescription = new SimpleStringProperty(materialDescription);
        this.levelId = new SimpleIntegerProperty(levelId);
        this.level = new SimpleStringProperty(level);
        this.path = new SimpleStringProperty(path);
        this.button = button;
        this.button.setMinWidth(30);
        // The open button is always created here with a "..." label, while the main button comes
        // from the caller.
        this.openButton = new Button("...");
        this.openButton.setMinWidth(30);
        this.openButton.setTooltip(new Tooltip("Open material"));
        //Setting the deleteButton
            buttonKind = id.equals(0) ? "add" : "del";
            // Example: id 0 shows the add icon and id 12 the delete icon. buttonKind is final, so
            // a later setId does not switch the icon.
            if (buttonKind.equals("del"))
                button.setGraphic(new ImageView("/assets/icons/del16.png"));
            else
                button.setGraphic(new ImageView("/assets/icons/add16.png"));
        this.controller = controller;
        // The row is the only argument, so the handler that runs tells the controller which button
        // was pressed.
        this.button.setOnAction((final ActionEvent event) -> {
            controller.buttonLessonsMaterialsHandler(this);
        });
        this.openButton.setOnAction((final ActionEvent event) -> {
            controller.buttonLessonsMaterialsOpenHandler(this);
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
    
    public Integer getMaterialId() {
        return materialId.get();
    }

    public void setMaterialId(Integer materialId) {
        this.materialId.set(materialId);
    }
    
    public IntegerProperty  materialIdProperty() {
        return materialId;
    }
    
    public Integer getLessonId() {
        return lessonId.get();
    }

    public void setLessonId(Integer lessonId) {
        this.lessonId.set(lessonId);
    }
    
    public IntegerProperty  lessonIdProperty() {
        return lessonId;
    }
    
    public String getLessonDate() {
        return lessonDate.get();
    }

    public void setLessonDate(String lessonDate) {
        this.lessonDate.set(lessonDate);
    }

    public StringProperty lessonDateProperty() {
        return lessonDate;
    }
    
    /**
     * Returns a boxed Integer, unlike Lesson.getLessonLength, which returns a primitive int.
     */
    public Integer getLessonLength() {
        return lessonLength.get();
    }

    public void setLessonLength(Integer lessonLength) {
        this.lessonLength.set(lessonLength);
    }

    public IntegerProperty lessonLengthProperty() {
        return lessonLength;
    }
    
    public String getLessonNote() {
        return lessonNote.get();
    }

    public void setLessonNote(String lessonNote) {
        this.lessonNote.set(lessonNote);
    }

    public StringProperty lessonNoteProperty() {
        return lessonNote;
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
    
    public String getMaterialName() {
        return materialName.get();
    }

    public void setMaterialName(String materialName) {
        this.materialName.set(materialName);
    }

    public StringProperty materialNameProperty() {
        return materialName;
    }
    
    public String getMaterialDescription() {
        return materialDescription.get();
    }

    public void setMaterialDescription(String materialDescription) {
        this.materialDescription.set(materialDescription);
    }

    public StringProperty materialDescriptionProperty() {
        return materialDescription;
    }
    
    public Integer getLevelId() {
        return levelId.get();
    }

    /**
     * Takes a primitive int while getLevelId returns Integer, so passing a null Integer here
     * throws when it is unboxed.
     */
    public void setLevelId(int levelId) {
        this.levelId.set(levelId);
    }

    public IntegerProperty levelIdProperty() {
        return levelId;
    }
    
    public String getLevel() {
        return level.get();
    }

    public void setLevel(String level) {
        this.level.set(level);
    }

    public StringProperty levelProperty() {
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
     * Swaps only the reference: the new button gets no icon, width or click handler.
     */
    public void setButton(Button button) {
        this.button = button;
    }
    
    public Button getButton() {
        return button;
    }
    
    /**
     * Swaps only the reference: the new open button gets no label, tooltip or click handler from
     * this class.
     */
    public void setOpenButton(Button openButton) {
        this.openButton = openButton;
    }
    
    public Button getOpenButton() {
        return openButton;
    }
}
