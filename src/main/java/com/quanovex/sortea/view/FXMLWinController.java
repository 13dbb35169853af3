/*
 * Manages a lesson's materials window. The Select tab lists rows from QRYMATERIALS, filters them
 * by a search term, and links a clicked material to the lesson in tbllessons_materials. The Add
 * tab turns one or more typed or browsed paths into new tblMaterials rows. Each path is uploaded
 * to Google Drive, copied to a shared folder, or kept as a URL, and stored with a "gdrive:",
 * "share:" or "url:" prefix; the chosen storage is saved in tblsettings. The opener must set
 * parentController and lessonId and call initMe, and closing the window makes the parent reload
 * the lesson's materials.
 */
package com.quanovex.sortea.view;

import com.quanovex.sortea.model.DriveFiles;
import com.quanovex.sortea.model.Levels;
import com.quanovex.sortea.model.MaterialsType;
import com.quanovex.sortea.model.QryMaterials;
import com.quanovex.sortea.model.SharedFunctions;
import com.google.api.services.drive.Drive;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import util.DBUtil;

public class FXMLWinController implements Initializable {

    /**
     * Backing list of tvMaterials, cleared and refilled by qryMaterials. Its size after the last
     * search also decides whether saveMaterial runs the registration check.
     */
    private ObservableList<QryMaterials> materialsData;
    /**
     * Storage code read from tblsettings by setFileSystem (0 Drive, 1 share, 2 URL); txPath_change
     * uses it to restore the selection once the path is no longer a URL.
     */
    private Integer fileSystemId = 0;
    /**
     * Both are set by the opener before initMe; lessonId goes into every link insert and into the
     * parent refresh on close.
     */
    public Integer lessonId;
    public FXMLMainController parentController;
    @FXML
    private TabPane tpMaterials;
    @FXML
    private Tab tabSelect;
    @FXML
    private Tab tabAdd;
    @FXML
    private TableView<QryMaterials> tvMaterials;
    @FXML
    private Button cmdSearch;
    @FXML
    private TextField txSearch;
    @FXML
    private TableColumn<QryMaterials, Integer> colMaterialsType;
    @FXML
    private TableColumn<QryMaterials, String> colMaterialsDescr;
    @FXML
    private TableColumn<QryMaterials, Integer> colMaterialsLevel;
    @FXML
    private TableColumn<QryMaterials, String> colMaterialsPath;
    @FXML
    private TableColumn<QryMaterials, String> colMaterialsAction;
    @FXML
    private Button cmdSave;
    @FXML
    private Button cmdBrowse;
    @FXML
    private TextArea txPath;
    @FXML
    private ComboBox cbMaterialType;
    @FXML
    private TextField txDescription;
    @FXML
    private ComboBox cbLevel;
    @FXML
    private ToggleGroup tgFileSystem;
    @FXML
    private RadioButton rbDrive;
    @FXML
    private RadioButton rbShare;
    @FXML
    private RadioButton rbURL;
    
    @FXML
    Button cmdCloseWindow;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        System.out.println("initialized win controller");
        // The list must exist before qryMaterials fills it; binding it to the table afterwards
        // still shows later changes because it is observable.
        materialsData = FXCollections.observableArrayList();
        //Assign col to tv

        colMaterialsType.setCellValueFactory(
                new PropertyValueFactory<>("name"));

        colMaterialsDescr.setCellValueFactory(
                new PropertyValueFactory<>("description"));

        colMaterialsLevel.setCellValueFactory(
                new PropertyValueFactory<>("level"));

        colMaterialsPath.setCellValueFactory(
                new PropertyValueFactory<>("path"));

        colMaterialsAction.setCellValueFactory(
                new PropertyValueFactory<>("button"));

        // An empty suffix queries QRYMATERIALS with no where clause, so every material is listed.
        qryMaterials("");
        tvMaterials.setItems(materialsData);

        // Select the stored file system
        setFileSystem();
        
        //Add event on focus lost on txPath
        txPath.focusedProperty().addListener(new ChangeListener<Boolean>()
        {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue,
                    Boolean newValue)
            {
                // A false new value means txPath just lost focus, so the radio buttons are updated
                // once editing ends rather than on every keystroke.
                if (newValue==false)
                {
                    txPath_change();
                }
            }
        });
        
    }

   /**
    * With showAdditionOnly, tab index 1 (Add) is selected and tab 0 is disabled, so the user
    * cannot switch back to selecting existing materials. The combo boxes share the parent's lists.
    */
   public void initMe(Boolean showAdditionOnly) {
       if (showAdditionOnly){
           tpMaterials.getSelectionModel().select(1);
           tpMaterials.getTabs().get(0).setDisable(true);
       }
       cbMaterialType.setItems(parentController.materialsTypeDataClean);
       cbLevel.setItems(parentController.levelsDataClean);
    }
    
  
    @FXML
    private void fCloseMe() {
        // The parent reloads before the stage closes, so links added here show in the main window.
        parentController.qryLessonsMaterials(this.lessonId);
        Stage stage;
        stage = (Stage) cmdCloseWindow.getScene().getWindow();
        stage.close();
    }
    
    
    /**
     * Called from the row button of each QryMaterials built in qryMaterials, which receives this
     * controller. If isDuplicated fails with an error, it returns false and the insert is still
     * tried.
     */
    public void buttonQryMaterialsHandler(QryMaterials q) {
        //Check if it's already added
        if (!isDuplicated(this.lessonId,q.getId())) {
            String qryStr = "insert into tbllessons_materials (material_id,lesson_id) values "
                    + "(" + q.getId() + "," + this.lessonId + ")";
            runQuery(qryStr);
        } else {
            // show() does not block, so the handler returns while the message is still open.
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION,
                    "Material is already added.");
            alert.show();
        }
    }
    
    
    @FXML
    private void buttonSearch_click(ActionEvent event) {
        // Lower-casing matches the lower() calls in the query. Doubling single quotes keeps a term
        // like O'Neil inside the SQL literal as o''neil.
        String tx = txSearch.getText().toLowerCase().replace("'", "''");
        
        // The leading space is needed because qryMaterials appends this text straight after the
        // table name. The term "abc" gives " where lower(name) like '%abc%' or ...", matching any
        // of the three columns.
        String sql = " where lower(name) like '%" + tx +
                "%' or lower(description) like '%" + tx +
                "%' or lower(level) like '%" + tx + "%'";
        qryMaterials(sql);

    }

    
    /**
     * Errors are reported but not thrown, so callers such as saveMaterial go on to their next step
     * after a failed update.
     */
    public void runQuery(String sql) {
        try {
            DBUtil.dbExecuteUpdate(sql);
        } catch (SQLException | ClassNotFoundException e) {
            System.out.println(e);
            SharedFunctions.alertMe(e.toString());
        }
    }
    
    private void qryMaterials(String sql) {
        ResultSet rs;
        // The sql argument is a raw suffix, either empty or a where clause starting with a space.
        String qryStr = "Select * from QRYMATERIALS" + sql;
        try {
            materialsData.clear();
        } catch (UnsupportedOperationException e) {
            System.out.println(e);
            SharedFunctions.alertMe(e.toString());
        }
        try {

            rs = DBUtil.dbExecuteQuery(qryStr);
            
            while (rs.next()) {
                // getInt returns 0 for SQL NULL, so a missing type or level id shows up as 0.
                Integer id = rs.getInt("id");
                Integer mat_type_id = rs.getInt("mat_type_id");
                String name = rs.getString("name");
                String description = rs.getString("description");
                Integer level_id = rs.getInt("level_id");
                String level = rs.getString("level");
                String path = rs.getString("path");
             
                // Each row gets its own button and a reference to this controller, which is how a
                // click reaches buttonQryMaterialsHandler.
                materialsData.add(new QryMaterials(id, mat_type_id, name,
                        description, level_id, level, path, new Button(""), this));
            }

        } catch (SQLException | ClassNotFoundException e) {
            System.out.println(e);
            SharedFunctions.alertMe(e.toString());
        }
    }
    
    private boolean isDuplicated(Integer lessonId, Integer materialId) {
        ResultSet rs;
        Boolean res = false;
        try {
            rs = DBUtil.dbExecuteQuery("select * from tbllessons_materials where lesson_id="
                    + lessonId + " and material_id=" + materialId);
            // After last(), getRow gives the position of the final row, which is the row count,
            // and 0 when the result is empty; this needs a scrollable result set from DBUtil. Any
            // error leaves the result at false.
            rs.last();
            res = rs.getRow() > 0;
            rs.close();
        } catch (SQLException | ClassNotFoundException e) {
            System.out.println(e);
            SharedFunctions.alertMe(e.toString());
        }
        return res;
    }

    @FXML
    private void browseForFile() {

        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Open Resource File");
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("All Files", "*.*"));
        List<File> selectedFile;
        selectedFile = fileChooser.showOpenMultipleDialog(
                cmdBrowse.getScene().getWindow());
        // The dialog returns null on cancel, which leaves txPath unchanged.
        if (selectedFile != null) {
            for (File fl:selectedFile)
            {
                // A newline is added only when the text is not empty, so two files chosen into an
                // empty box give "A\nB", one path per line as saveMaterial and checkCompleteness
                // expect.
                txPath.setText(txPath.getText() + (txPath.getText().isEmpty() ? "" : "\n") + 
                        fl.getAbsolutePath());
            }

            // setText does not move focus, so the radio buttons are updated here explicitly.
            txPath_change();
        }
    }

    @FXML
    private void saveMaterial(ActionEvent event) {
        String folderid = "";
        String folderpath = "";
        String materialPath = "";
        File rootPath;
        Integer fileSystem = 0;
        
        String uploadedFileId;
        //Check registration
        if (materialsData.size() >= 8)
        {
            if (!parentController.checkRegistrationOK())
                return;
        }
        // checkCompleteness shows its own warning, so nothing more is reported here when it fails.
        if (checkCompleteness()) {
            //Check the file system selected        
            // These codes (0 Drive, 1 share, 2 URL) are the values stored in
            // tblsettings.filesystem and read back by setFileSystem.
            if (rbDrive.selectedProperty().get()) {
                fileSystem = 0;
            } else if (rbShare.selectedProperty().get()) {
                fileSystem = 1;
            } else {
                fileSystem = 2;
            }

            try {
                // The first settings row supplies the Drive folder id and the shared folder path.
                // A read error stops the save before any path is handled.
                ResultSet rs = DBUtil.dbExecuteQuery("select * from tblsettings");
                rs.next();
                folderid = rs.getString("folderid");
                folderpath = rs.getString("folderpath");
                rs.close();

            } catch (SQLException | ClassNotFoundException e) {
                System.out.println(e);
                SharedFunctions.alertMe(e.toString());
                return;
            }
            // checkCompleteness has already rejected an empty selection, so this cast and the
            // getters below do not see null.
            MaterialsType materialsType = (MaterialsType) cbMaterialType.
                    getSelectionModel().getSelectedItem();

            // These locals carry across loop iterations, so a folder found or created for the
            // first path is reused for the later ones.
            String materialTypeFolderId = materialsType.getFolderId();
            String materialTypeFolderPath = materialsType.getFolderPath();
            String materialTypeName = materialsType.getName();
            Integer materialTypeId = materialsType.getId();

            //Cycle through paths
            String[] paths = txPath.getText().split("\n");
            
            // Each line becomes its own material, with the same type, level and description.
            for (String path : paths) {
                if (fileSystem == 0) {//Google Drive
                    try {
                        // Build a new authorized API client service.
                        Drive drive = DriveFiles.getDriveService();
                        
                        //Check if folderid still exists
                        if (folderid != null) {         
                            // A stored id whose folder no longer exists is blanked, so the
                            // search-or-create step below runs again.
                            if (!DriveFiles.fileExists(drive, folderid)) {
                                folderid = "";
                            } 
                        } 
                        if ((folderid == null) || (folderid.equals(""))) {
                            System.out.print("folderid empty");

                            List<com.google.api.services.drive.model.File> items;
                            // An existing folder under the Drive root is reused before a new one
                            // is created. The new id is then written back to tblsettings, so later
                            // saves skip the search.
                            items = DriveFiles.searchDrive(drive,
                                    "mimeType = 'application/vnd.google-apps.folder' and " + "name = 'Sortea' and 'root' in parents");

                            if (items.isEmpty()) {
                                folderid = DriveFiles.createFolder(drive,
                                        "Sortea", "root");
                            } else {
                                folderid = items.get(0).getId();
                            }

                            runQuery("update tblsettings set folderid='" + folderid + "'");

                        }

                        // The per-type folder sits inside the main folder, and its id is stored on
                        // that type's row in tblmaterials_type.
                        if (materialTypeFolderId != null) {
                            //Check if folderid still exists
                            if (!DriveFiles.fileExists(drive, materialTypeFolderId)) {
                                materialTypeFolderId = "";
                            }
                        } 

                        if ((materialTypeFolderId == null) || (materialTypeFolderId.equals(""))) {
                            System.out.print("material type folderid empty");

                            List<com.google.api.services.drive.model.File> items = DriveFiles.searchDrive(drive,
                                    "mimeType = 'application/vnd.google-apps.folder' and "
                                    + "name = '" + materialTypeName 
                                            + "' and '" + folderid + "' in parents");

                            if (items.isEmpty()) {
                                materialTypeFolderId = DriveFiles.createFolder(drive, materialTypeName, folderid);
                            } else {
                                materialTypeFolderId = items.get(0).getId();
                            }

                            runQuery("update tblmaterials_type set folderid='" 
                                    + materialTypeFolderId + "' where id=" 
                                    + materialTypeId);
                        }
                        uploadedFileId = DriveFiles.createFile(drive, path, materialTypeFolderId);
                        // FXMLEmailController strips this prefix with substring(7) to get the
                        // Drive file id back.
                        materialPath = "gdrive:" + uploadedFileId;

                    } catch (IOException e) {
                        System.out.println(e);
                        SharedFunctions.alertMe(e.toString());
                        // Returning here keeps the rows already inserted for earlier paths, skips
                        // the remaining paths, and leaves the form and lists unrefreshed.
                        return;
                    }
                } else if (fileSystem == 1) { // File system                
                    // A null or missing folder path fails isDirectory, which leads to asking the
                    // user for a folder.
                    rootPath = new File(folderpath == null ? "" : folderpath);
                    if (!rootPath.isDirectory()) {
                        folderpath = "";
                    } 
                    if ((folderpath == null) || (folderpath.equals(""))) {
                        System.out.print("folderpath empty");
                        
                        //Browse to find Sortea folder
                        folderpath = SharedFunctions.browseForFolder(cmdSave);

                        //If it is empty, it means cancel has been pressed. Continuation terminates.
                        if (folderpath.isEmpty()) {
                            SharedFunctions.alertMe("Shared folder not selected. Application can't continue.");
                            return;
                        }
                        
                        //Create Sortea folder
                        rootPath = new File(folderpath + File.separatorChar + "Sortea");
                        folderpath = rootPath.getAbsolutePath();
                        if (!rootPath.isDirectory()) {
                            Boolean success = rootPath.mkdir();
                            if (!success) {
                                SharedFunctions.alertMe("Error creating main Sortea folder");
                                return;
                            }
                                            
                        }
                        
                        runQuery("update tblsettings set folderpath='" + folderpath.replace("'", "''") + "'");

                    }

                    // One folder per material type name sits under the main folder. mkdir creates
                    // only that single level, so the main folder must already exist.
                    File categoryFolderPath = new File(folderpath + File.separatorChar + materialTypeName);
                    if (!categoryFolderPath.isDirectory()){

                            Boolean success = categoryFolderPath.mkdir();
                            if (!success) {
                                SharedFunctions.alertMe("Error creating folder");
                                return;
                            }                          
                            
                            runQuery("update tblmaterials_type set folderpath='" + 
                                    categoryFolderPath.getAbsolutePath().replace("'", "''") + 
                                    "' where id=" + materialTypeId);

                    }

                    //Copy material to the Sortea folder
                    File orgFile =  new File(path);
                    // The timestamp prefix lets files with the same name sit side by side as long
                    // as their timestamps differ; report.pdf becomes <timestamp>_report.pdf.
                    File destFile = new File(categoryFolderPath.getAbsolutePath() +
                            File.separatorChar + SharedFunctions.getTimestamp() +
                            "_" + orgFile.getName());
                    
                    try {
                        SharedFunctions.copyFileUsingChannel(orgFile, destFile);
                    } catch (IOException e) {
                        SharedFunctions.alertMe(e.toString());
                        // As with a Drive error, no row is stored for a file that was not copied.
                        return;
                    }

                    materialPath = "share:" + destFile.getAbsolutePath();                                     

                } else {
                    // URLs are stored as typed, with no copy or upload.
                    materialPath = "url:" + path; }

                    Levels levels = (Levels) cbLevel.getSelectionModel().getSelectedItem();
                    // Quotes are doubled in both the description and the prefixed path, so a share
                    // path containing an apostrophe still fits inside the literal.
                    String sql = "insert into tblMaterials (mat_type_id,level,description,path) VALUES ("
                            + materialsType.getId() + "," + levels.getId() + ",'"
                            + txDescription.getText().replace("'", "''") + "','"
                            + materialPath.replace("'", "''") + "')";
                    
                    runQuery(sql);
                
            }           
            

            //Refresh materials list
            qryMaterials("");
            //Refresh combo boxes in the main tab.
            parentController.qryMaterialsType();
            parentController.qryMaterials();
            parentController.qryMaterialsTypeExt();

            //Clear Computer tab
            txPath.setText("");
            txDescription.setText("");
            cbMaterialType.setValue(null);
            cbLevel.setValue(null);
            
           // The storage code saved here is what setFileSystem selects the next time a window
           // opens.
           runQuery("update tblsettings set filesystem=" + fileSystem);
        } 
    } 
    
    private boolean checkCompleteness() {
        // Each failing check overwrites msg, so only the last failure is shown. The order is path,
        // then material type, then description, then level; with level and description both
        // missing, the message is "Description is mandatory.".
        Boolean res = true;
        //Check completeness
        String material = cbMaterialType.getSelectionModel().getSelectedItem() == null ? ""
                : ((MaterialsType) cbMaterialType.getSelectionModel().getSelectedItem()).getName();
        String description = txDescription.getText();
        Levels levels = (Levels) cbLevel.getSelectionModel().getSelectedItem();
        String level = levels == null ? "" : levels.getLevel();
        String msg = "";
        if (level.equals("")) {
            res = false;
            msg = "Level is mandatory.";
        }
        if (description.equals("")) {
            res = false;
            msg = "Description is mandatory.";
        }
        if (material.equals("")) {
            res = false;
            msg = "Material type is mandatory.";
        }
        
        
        // An empty txPath splits into one empty string, and new File("") does not exist, so an
        // empty box fails with "Path is mandatory.".
        String[] paths = txPath.getText().split("\n");
        //Check that every non-URL path exists
        for (String p:paths)
        {
            if (!(p.contains("http://") || p.contains("https://")))
            {
                File file = new File(p);

                if (!file.exists()) {
                    res = false;
                    msg = "Path is mandatory.";
                }
            }
        }
        if (!res) {
            Alert alert = new Alert(Alert.AlertType.WARNING,
                    msg, ButtonType.OK);
            // show() does not block, so false is returned while the warning is still open.
            alert.show();
        }
        return res;
    }

   
    
    @FXML
    private void tgFileSystem_change(ActionEvent event) {
    }
    
    private void setFileSystem(){
        ResultSet rs;
        
        try {
            rs = DBUtil.dbExecuteQuery("select * from tblsettings");
            rs.next();
            // A null reads as 0 (Drive); a value outside 0 to 2 leaves all three radio buttons unselected.
            fileSystemId = rs.getInt("filesystem");
            rs.close();
            
        } catch (SQLException | ClassNotFoundException e) {
            System.out.println(e);
            SharedFunctions.alertMe(e.toString());
        }

        // On a read error, fileSystemId keeps its earlier value (0 when the window opens), so
        // Drive is selected.
        switch (fileSystemId){
            case 0:
                rbDrive.setSelected(true);
                break;
            case 1:
                rbShare.setSelected(true);
                break;
         
            case 2:
                rbURL.setSelected(true);
                break;
        
        }
    }
    
    @FXML
    private void txPath_change(){
        //Check the text
        String path = txPath.getText();
        System.out.println("okok");
        // A URL anywhere in the text, even on one line among local paths, forces URL storage for
        // every line.
        if (path.contains("http://") || path.contains("https://"))
        {
            //Activate url only
            rbDrive.setDisable(true);
            rbShare.setDisable(true);
            rbURL.setDisable(false);
            rbURL.setSelected(true);
        }else
        {
            rbDrive.setDisable(false);
            rbShare.setDisable(false);
            rbURL.setDisable(true);
            // URL is disabled in this branch, so a stored code of 2 or any other value falls back
            // to Drive.
            if (fileSystemId == 0)
            {
               rbDrive.setSelected(true);
               
            }
            else if (fileSystemId == 1)
            {
               rbShare.setSelected(true);
            }else
            {
               rbDrive.setSelected(true);
            }
        }
    }
}
