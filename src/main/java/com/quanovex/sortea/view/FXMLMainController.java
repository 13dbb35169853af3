/*
 * Runs the main JavaFX window of a lesson tracker. The qry methods clear and refill observable
 * lists through DBUtil, and initialize binds those lists to their tables once, so a refill appears
 * without rebinding. Each settings table starts with an id-0 row that acts as the input line for a
 * new record. On other records the row button deletes after a confirmation, and most deletes first
 * run a count query that checks for references. Picking a customer and then a lesson fills a
 * detail form keyed on the marker dates New and Empty. Materials open or download by path prefix,
 * and registration caps how many customers and materials can be added.
 */
package com.quanovex.sortea.view;

import com.quanovex.sortea.model.Attachments;
import com.quanovex.sortea.model.Customer;
import com.quanovex.sortea.model.DriveFiles;
import com.quanovex.sortea.model.EditableIntegerTableCell;
import com.quanovex.sortea.model.EditableStringTableCell;
import com.quanovex.sortea.model.Extensions;
import com.quanovex.sortea.model.Lesson;
import com.quanovex.sortea.model.LessonsMaterials;
import com.quanovex.sortea.model.Levels;
import com.quanovex.sortea.model.Materials;
import com.quanovex.sortea.model.MaterialsType;
import com.quanovex.sortea.model.MaterialsTypeExt;
import com.quanovex.sortea.model.QryStatisticsCustomer;
import com.quanovex.sortea.model.Settings;
import com.quanovex.sortea.model.SharedFunctions;
import com.google.api.services.drive.Drive;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.stage.Modality;
import javafx.stage.Stage;

import util.DBUtil;

/**
 * Handlers run on the FX thread, except the body of the download task in fDownloadMaterials.
 * Database errors are printed and shown with SharedFunctions.alertMe and never rethrown, so a
 * caller carries on and reloads its list even after a failed statement.
 */
public class FXMLMainController implements Initializable {

    /**
     * Rows for the customers settings table. Index 0 is always the id-0 "*" input row added by
     * qryCustomers, so the count of saved customers is size minus one.
     */
    private ObservableList<Customer> customersData;
    /**
     * Rows for the customer picker on the main tab. It has no input row and holds only saved
     * customers, narrowed by the search box through qryCustomersMain.
     */
    private ObservableList<Customer> customersMainData;
    /**
     * Rows for the materials settings table. Index 0 is an id-0 hint row whose button opens the
     * material window in addition mode.
     */
    private ObservableList<Materials> materialsData;
    /**
     * Material types with a leading id-0 "*" row, bound to the types settings table.
     */
    public ObservableList<MaterialsType> materialsTypeData;
    /**
     * The same material types without the "*" row, built as separate objects from the same result
     * rows.
     */
    public ObservableList<MaterialsType> materialsTypeDataClean;
    /**
     * Levels with a leading id-0 "*" row, bound to the levels table.
     */
    public ObservableList<Levels> levelsData;
    /**
     * Levels without the "*" row, filled in step with levelsData.
     */
    public ObservableList<Levels> levelsDataClean;
    public ObservableList<Extensions> extensionsData;
    public ObservableList<MaterialsTypeExt> materialsTypeExtData;
    private ObservableList<Lesson> lessonsData;
    private ObservableList<LessonsMaterials> lessonsMaterialsData;
    /**
     * Files prepared for an email. Index 0 is an id-0 "attach" row that buttonActionHandler treats
     * as a request to browse for another file, and later rows are the actual files.
     */
    public ObservableList<Attachments> downloadedLessonMaterials;
    /**
     * Drive-backed materials of the current lesson, rebuilt with list type "gdrive" each time the
     * email window is opened.
     */
    public ObservableList<Attachments> gdriveLessonMaterials;
    public ObservableList<QryStatisticsCustomer> statisticsCustomerData;

    /**
     * Kept after the email window opens, so that buttonActionHandler can use it as the owner of
     * the file chooser.
     */
    private Stage emailStage;
    /**
     * Kept so that buttonPermissionHandler can hand a shareable link back to the open email
     * window.
     */
    private FXMLEmailController emailController;
    /**
     * Progress count shared with the download task. It is reset to zero at the start of each run
     * and raised once per material it handles.
     */
    private Integer counter;
    /**
     * Drive service created lazily by the download task and reassigned on every Drive open in
     * openMaterial.
     */
    private Drive drive = null;

    @FXML
    private Label lblStatusBar;

    @FXML
    private Button cmdOpenFile;
    
    
    @FXML
    private TableView<Customer> tvSetCustomers;
 
    @FXML
    private TableView<Customer> tvMainCustomers;
    
    @FXML
    private TableView<Materials> tvSetMaterials;
    
    @FXML
    private TableView<MaterialsType> tvSetMaterialsType;
    
    @FXML
    private TableView<Levels> tvSetLevels;
    
    @FXML
    private TableView<Extensions> tvSetExtension;
    
    @FXML
    private TableView<MaterialsTypeExt> tvSetMaterialExtension;
    
    @FXML
    private TableView<Lesson> tvMainLessons;
    
    @FXML
    private TableView<LessonsMaterials> tvMainMaterials;
    
    @FXML
    private TableView<QryStatisticsCustomer> tvStatisticsCustomer;
    
    @FXML
    private TableColumn<Customer,String> colMainCustomerName;
    
    @FXML
    private TableColumn<Lesson,String> colMainLessonDate;
    
    @FXML
    private TextField txMainLessonLength;
    
    @FXML
    private Label lblMainLessonLength;
    
    @FXML
    private TextField txMainLessonRate;
    
    @FXML
    private TextField txMainLessonWorkbooks;
    
    @FXML
    private Label lblMainLessonWorkbooks;
    
    @FXML
    private Label lblMainLessonRate;
    
    @FXML
    private TextField txMainLessonRateMinutes;
    
    @FXML
    private Label lblMainLessonRateMinutes;
    
    @FXML
    private Label lblMainNote;
    
    @FXML
    private TextArea txMainNote;
    
    @FXML
    private DatePicker dpMainLessonDate;
    
    @FXML
    private Button cmdMainSave;
    
    @FXML
    private Button cmdMainEmail;
    
    @FXML
    private Label lblMainLessonDate;
 
    @FXML
    private Button cmdMainDownloadMaterials;
    
    @FXML
    private Button cmdMainAddMaterials;
    
    @FXML
    private Button cmdMainDelete;
    
    @FXML
    private TextField txCustomersMainSearch;
    
    @FXML
    private TextField txLessonsMainSearch;
    
    @FXML
    private Button cmdCustomersMainSearch;
    
    @FXML
    private Button cmdLessonsMainSearch;
      
    
    @FXML
    private TableColumn<Customer,String> colCustomerName;
    
    @FXML
    private TableColumn<Customer,String> colCustomerPrefix;
    
    @FXML
    private TableColumn<Customer,Integer> colCustomerLessonLength;
    
    @FXML
    private TableColumn<Customer,String> colCustomerRate;
    
    @FXML
    private TableColumn<Customer,Integer> colCustomerRateMinutes;
    
    @FXML
    private TableColumn<Customer,String> colCustomerAction;
    
    @FXML
    private TableColumn<Customer,String> colCustomerEmailAddresses;
    
    @FXML
    private TableColumn<Customer,String> colCustomerWorkbooks;
    
    @FXML
    private TableColumn<Materials,Integer> colMaterialsType;
    
    @FXML
    private TableColumn<Materials,String> colMaterialsDescr;
    
    @FXML
    private TableColumn<Materials,Integer> colMaterialsLevel;
    
    @FXML
    private TableColumn<Materials,String> colMaterialsPath;
    
    @FXML
    private TableColumn<Materials,String> colMaterialsAction;
    
    @FXML
    private TableColumn<Materials,String> colMaterialsOpen;
    
    @FXML
    private TableColumn<LessonsMaterials,String> colMainMaterialsName;
    
    @FXML
    private TableColumn<LessonsMaterials,String> colMainMaterialsDescr;
    
    @FXML
    private TableColumn<LessonsMaterials,String> colMainMaterialsLevel;
    
    @FXML
    private TableColumn<LessonsMaterials,String> colMainMaterialsPath;
    
    @FXML
    private TableColumn<LessonsMaterials,String> colMainMaterialsAction;
    
    @FXML
    private TableColumn<LessonsMaterials,String> colMainMaterialsOpen;
    
    @FXML
    private TableColumn<MaterialsType,String> colMaterialsTypeName;
    
    @FXML
    private TableColumn<MaterialsType,String> colMaterialsTypeAction;
    
    @FXML
    private TableColumn<MaterialsType,String> colMaterialsTypeFolderId;
    
    @FXML
    private TableColumn<MaterialsType,String> colMaterialsTypeFolderPath;
    
    @FXML
    private TableColumn<MaterialsType,String> colLevelAction;
    
    @FXML
    private TableColumn<MaterialsType,String> colLevelName;
    
    @FXML
    private TableColumn<Extensions,String> colExtensionAction;
    
    @FXML
    private TableColumn<Extensions,String> colExtensionName;
    
    @FXML
    private TableColumn<MaterialsTypeExt,String> colMatExtAction;
    
    @FXML
    private TableColumn<MaterialsTypeExt,String> colMatId;
    
    @FXML
    private TableColumn<MaterialsTypeExt,String> colExtId;
    
    @FXML
    private TextField txSettingsFolderId;
    
    @FXML
    private TextField txSettingsFolderPath;
    
    @FXML
    private TextField txSettingsFileSystem;
    
    @FXML
    private Button cmdSettingsSave;
    
    @FXML
    private TextField txSettingsEmailAddress;
    
    @FXML
    private PasswordField txSettingsEmailPassword;
    
    @FXML
    private TextField txSettingsEmailSMTPServer;
    
    @FXML
    private TextField txSettingsEmailSMTPPort;
    
    @FXML
    private TextField txSettingsEmailSubject;
    
    @FXML
    private TextArea txSettingsEmailBodyText;
    
    @FXML
    private TextField txSettingsRegEmail;
    
    @FXML
    private PasswordField txSettingsRegCode;
    
    @FXML
    private DatePicker dpStatisticsFrom;
    
    @FXML
    private DatePicker dpStatisticsTo;
    
    @FXML
    private Button cmdStatisticsSearch;
    
    @FXML
    private LineChart lcStatisticsChart;
    
    @FXML
    private LineChart lcStatisticsIncomeChart;
    
    @FXML
    private TableColumn<MaterialsTypeExt,String> colStatisticsCustomerName;

    @FXML
    private TableColumn<MaterialsTypeExt,Integer> colStatisticsCustomerLessonsCount;
    
    @FXML
    private TableColumn<MaterialsTypeExt,Integer> colStatisticsCustomerMaterialsCount;
    
    @FXML
    private TableColumn<MaterialsTypeExt,String> colStatisticsCustomerIncome;
    
    @FXML
    private TabPane tabPaneMain;
    
    @FXML
    private Tab tabLevel;
    
    @FXML
    private Tab tabExtensions;
    
    @FXML
    private Tab tabMatTypeExtension;
    
    /**
     * Copies the edited text into the selected customer's name in memory only, without touching
     * the database. A row must be selected, because getSelectedItem returns null otherwise.
     */
    @FXML
    private void changeMarkCellEvent(TableColumn.CellEditEvent editedCell) {
        Customer customerSelected = tvSetCustomers.getSelectionModel().getSelectedItem();
        customerSelected.setName(editedCell.getNewValue().toString());
    }

    /**
     * Shows a fixed information alert with show(), which returns at once, unlike the showAndWait
     * used by the delete confirmations.
     */
    @FXML
    private void handleButtonAction(ActionEvent event) {
        Alert alert = new Alert(AlertType.INFORMATION, "ahoj", ButtonType.OK);
        alert.show();
    }
    
    /**
     * Saves one edited cell of the customers settings table. It finds which column changed from
     * its PropertyValueFactory property name, updates the Customer object, and writes the matching
     * column for saved rows only.
     */
    @FXML
    private void tvSetCustomers_change(TableColumn.CellEditEvent editedCell) {
        Customer cust = (Customer)editedCell.getRowValue();
        // The cast needs every editable column here to use a PropertyValueFactory. Editing the
        // Rate column yields "rate", because initialize built colCustomerRate with that property
        // name, so the case labels must match the names passed there.
        String sourceFieldName = ((PropertyValueFactory)editedCell.getTableColumn().getCellValueFactory()).getProperty();
        String newValue = editedCell.getNewValue().toString();
        String recordId = cust.getId().toString();
        String qryStr = "";
        boolean prepared = false;
        // Text columns use a prepared update that binds the new value and the id. The two integer
        // columns build the statement text directly from the checked number.
        switch (sourceFieldName) {
            case "name":
                cust.setName(newValue);
                qryStr = "Update TBLCUSTOMERS set name = ? where id = ?";
                prepared = true;
                break;
            case "prefix":
                cust.setPrefix(newValue);
                qryStr = "Update TBLCUSTOMERS set prefix = ? where id = ?";
                prepared = true;
                break;
            case "lessonLength":
                // parseInt throws NumberFormatException on anything but an integer before the
                // statement is built, so newValue holds integer text such as 45, giving set
                // lesson_Length = 45.
                cust.setLessonLength(Integer.parseInt(newValue));
                qryStr = "Update TBLCUSTOMERS set lesson_Length = "+newValue+" where id="+recordId;
                break;
            case "rate":
                cust.setRate(newValue);
                qryStr = "Update TBLCUSTOMERS set rate = ? where id = ?";
                prepared = true;
                break;
            case "rateMinutes":
                cust.setRateMinutes(Integer.parseInt(newValue));
                qryStr = "Update TBLCUSTOMERS set rate_minutes = "+newValue+" where id="+recordId;
                break;
            case "emailAddresses":
                cust.setEmailAddresses(newValue);
                qryStr = "Update TBLCUSTOMERS set email_addresses = ? where id = ?";
                prepared = true;
                break;    
            case "workbooks":
                cust.setWorkbooks(newValue);
                qryStr = "Update TBLCUSTOMERS set workbooks = ? where id = ?";
                prepared = true;
                break;
        }
        // The id-0 row is the input line for a new customer. Edits to it stay in the Customer
        // object until its row button calls buttonCustomersHandler, which inserts those values.
        if (!cust.getId().equals(0)) {
            if (prepared) {
                // recordId was taken from the row's Integer id, so parsing it back cannot fail.
                runPreparedUpdate(qryStr,newValue,Integer.parseInt(recordId));
            }
            else {
                runQuery(qryStr);
              }
            // Reloading replaces every Customer object, including the edited one, with fresh rows,
            // and it also refreshes the main-tab list through qryCustomersMain.
            qryCustomers();
        }
    }  
    
    /**
     * Saves an edited material type cell. All three editable columns are text, so each one goes
     * through the prepared update with the new value and the id.
     */
    @FXML
    private void tvSetMaterialsType_change(TableColumn.CellEditEvent editedCell) {
        MaterialsType materialsType = (MaterialsType)editedCell.getRowValue();
        String sourceFieldName = ((PropertyValueFactory)editedCell.getTableColumn().getCellValueFactory()).getProperty();
        String newValue = editedCell.getNewValue().toString();
        String recordId = materialsType.getId().toString();
        String qryStr = "";
        switch (sourceFieldName) {
            case "name":
                materialsType.setName(newValue);
                qryStr = "Update TBLMATERIALS_TYPE set name = ? where id = ?";
                break;
            case "folderId":
                materialsType.setFolderId(newValue);
                qryStr = "Update TBLMATERIALS_TYPE set folderid = ? where id = ?";
                break;
            case "folderPath":
                materialsType.setFolderPath(newValue);
                qryStr = "Update TBLMATERIALS_TYPE set folderpath = ? where id = ?";
                break;
        }
        // Only saved types are written. The edit is followed by reloads of the types, the
        // materials and the type-extension lists, so the rows in those tables are rebuilt after
        // the change.
        if (!materialsType.getId().equals(0)) {
            runPreparedUpdate(qryStr,newValue,Integer.parseInt(recordId));
            qryMaterialsType();
            qryMaterials();
            qryMaterialsTypeExt();
        }
    }  
        
   /**
    * Saves an edited materials cell. Only the path and description columns get editable cells in
    * initialize, so only those two properties are handled here.
    */
   @FXML
    private void tvSetMaterials_change(TableColumn.CellEditEvent editedCell) {
        Materials material = (Materials)editedCell.getRowValue();
        String sourceFieldName = ((PropertyValueFactory)editedCell.getTableColumn().getCellValueFactory()).getProperty();
        String newValue = editedCell.getNewValue().toString();
        String recordId = material.getId().toString();
        String qryStr = "";
        switch (sourceFieldName) {
            case "path":
                material.setPath(String.valueOf(newValue));
                qryStr = "Update TBLMATERIALS set path = ? where id = ?";
                break;
            case "description":
                material.setDescription(String.valueOf(newValue));
                qryStr = "Update TBLMATERIALS set description = ? where id = ?";
                break;

        }
        // The id-0 hint row keeps its edits in memory. A saved row is written and then all
        // materials are reloaded.
        if (!material.getId().equals(0)) {
            runPreparedUpdate(qryStr,newValue,Integer.parseInt(recordId));
            qryMaterials();
        }
    }
        
   /**
    * Saves an edited level name. The column uses TextFieldTableCell, so the new value arrives as a
    * String.
    */
   @FXML
    private void tvSetLevels_change(TableColumn.CellEditEvent editedCell) {
        Levels level = (Levels)editedCell.getRowValue();
        String sourceFieldName = ((PropertyValueFactory)editedCell.getTableColumn().getCellValueFactory()).getProperty();
        String newValue = editedCell.getNewValue().toString();
        String recordId = level.getId().toString();
        String qryStr = "";
        switch (sourceFieldName) {
            case "level":
                level.setLevel(newValue);
                qryStr = "Update tbllevels set level = ? where id = ?";
                break;

        }
        // Saved levels only. The reload rebuilds both levelsData and levelsDataClean.
        if (!level.getId().equals(0)) {
            runPreparedUpdate(qryStr,newValue,Integer.parseInt(recordId));
            qryLevels();
        }
    }  
    
    /**
     * Saves an edited extension name the same way as levels, through a prepared update and a
     * reload of the extension list.
     */
    @FXML
    private void tvSetExtensions_change(TableColumn.CellEditEvent editedCell) {
        Extensions extension = (Extensions)editedCell.getRowValue();
        String sourceFieldName = ((PropertyValueFactory)editedCell.getTableColumn().getCellValueFactory()).getProperty();
        String newValue = editedCell.getNewValue().toString();
        String recordId = extension.getId().toString();
        String qryStr = "";
        switch (sourceFieldName) {
            case "extension":
                extension.setExtension(newValue);
                qryStr = "Update tblextensions set extension = ? where id = ?";
                break;

        }
        if (!extension.getId().equals(0)) {
            runPreparedUpdate(qryStr,newValue,Integer.parseInt(recordId));
            qryExtensions();
        }
    } 
    
    /**
     * Runs a complete statement through DBUtil.dbExecuteUpdate. Failures are printed and alerted
     * here, so callers cannot tell whether the statement succeeded.
     */
    public void runQuery(String sql) {
        try {
            DBUtil.dbExecuteUpdate(sql);
        } 
        catch (SQLException | ClassNotFoundException e) {
            System.out.println(e);  
            SharedFunctions.alertMe(e.toString());
        }

    }
    
    /**
     * Binds one string value and one integer id to a statement with two placeholders, value first
     * and id second, matching the "set x = ? where id = ?" strings above.
     */
    private void runPreparedUpdate(String sql, String value, int id) {
        try {
            DBUtil.dbExecutePreparedStatementUpdate(sql,value,id);
        } 
        catch (SQLException e) {
            System.out.println(e);  
            SharedFunctions.alertMe(e.toString());
        }
    }
    
    /**
     * Doubles each single quote so the text can sit inside a quoted SQL literal, turning O'Neil
     * into O''Neil. A null stays null, and string concatenation then writes it as the word null
     * between the quotes.
     */
    private static String sqlText(String value) {
        return (value == null) ? null : value.replace("'", "''");
    }
    
    /**
     * Normalises numeric input for direct insertion into SQL. null gives NULL; otherwise the
     * trimmed text is parsed by BigDecimal, so " 1.5e2 " becomes 150. Empty text or a decimal
     * comma such as 12,5 throws NumberFormatException, which the callers catch to cancel the save.
     */
    private static String sqlNumber(String value) {
        if (value == null) {
            return "NULL";
        }
        return new BigDecimal(value.trim()).toPlainString();
    }
    
    /**
     * Deletes a fixed CSV file only when fFlatFileEmpty judges it empty, and prints a note
     * otherwise.
     */
    @FXML
    private void fRemoveFlatFileIfEmpty() {
        String filename = "C:\\Users\\user\\Documents\\NetBeansProjects\\Sortea\\src\\assets\\esp_test.csv";
        if (fFlatFileEmpty(filename))
            fRemoveFlatFile(filename);
        else
            System.out.println("File is not empty");
    }
    
    /**
     * File.delete reports failure by returning false rather than throwing, so a missing or locked
     * file only prints the failure message.
     */
    private void fRemoveFlatFile(String filename) {
        File file = new File(filename); 
        if(file.delete()) 
        { 
            System.out.println("File deleted successfully"); 
        } 
        else
        { 
            System.out.println("Failed to delete the file"); 
        } 
    }
    
    /**
     * Reads the whole file into memory and decides emptiness from the second line alone. A file
     * with two or more lines counts as empty when that line is exactly the fixed run of commas. A
     * file with zero or one line counts as empty, and a read error counts as not empty.
     */
    private Boolean fFlatFileEmpty(String filename) {
        List<String> records = new ArrayList<>();
        Boolean isEmpty = false;
        
        try (BufferedReader reader = new BufferedReader(new FileReader(filename))) {
            String line;
            while ((line = reader.readLine()) != null) {
                records.add(line);
            }
            reader.close();
            // Index 1 is the first line after the header. With only a header line the method falls
            // through and returns true.
            if (records.size()>1) {
                isEmpty = records.get(1).equals(",,,,,,,,,,,,,,");
                return isEmpty;
            }
        } catch (IOException e) {
            System.err.format(e.getMessage() + "Exception occured when trying to read '%s'.", filename); 
            SharedFunctions.alertMe(e.toString());
            return false;
        }
        return true;
    }
    
    /**
     * Looks up the customer with id 1 and shows its name in one alert per matching row.
     */
    @FXML
    private void fQueryDtb() {
        String qryStr = "Select * from TBLCUSTOMERS where ID = 1";
        try {
            ResultSet rs = DBUtil.dbExecuteQuery(qryStr);
                while(rs.next()) {
                Alert alert = new Alert(AlertType.INFORMATION, rs.getString("NAME"), ButtonType.OK);
                alert.show();
            }
        } 
        catch (SQLException | ClassNotFoundException e) {
            System.out.println(e);  
            SharedFunctions.alertMe(e.toString());
        }
    }
    
    /**
     * Rebuilds the customers settings list. The id-0 "*" input row goes in first with defaults of
     * 90 for lesson length and "0" for the rate, so it sits above the name-sorted saved rows.
     */
    private void qryCustomers() {
        String qryStr="Select * from TBLCUSTOMERS order by name";  
        try {customersData.clear();}
        catch (UnsupportedOperationException e) {System.out.println(e);SharedFunctions.alertMe(e.toString());}
        try {
            // buttonCustomersHandler treats a name still equal to "*" as a row that has not been
            // filled in, so this placeholder value must stay in step with that check.
            customersData.add(new Customer(0,"*","",90,"0",0,"","",new Button(""),this));
            ResultSet rs = DBUtil.dbExecuteQuery(qryStr);
            while(rs.next()) {
                Integer id = rs.getInt("id");
                String name = rs.getString("name");
                String prefix = rs.getString("prefix");
                Integer lessonLength = rs.getInt("lesson_length");
                String rate = rs.getString("rate");
                Integer rateMinutes = rs.getInt("rate_minutes");
                String emailAddresses = rs.getString("email_addresses");
                String workbooks = rs.getString("workbooks");
                customersData.add(new Customer(id,name,prefix,lessonLength,rate,rateMinutes,emailAddresses,workbooks,new Button(""),this));
            }
        } 
        catch (SQLException | ClassNotFoundException e) {
            System.out.println(e);  
            SharedFunctions.alertMe(e.toString());
        }
        // Also refreshes the main-tab picker with no filter, so a search typed there is dropped
        // after any customer change.
        qryCustomersMain("");
    }
    
    /**
     * Fills the main-tab customer picker, optionally filtered by name. No input row is added, so
     * every entry is a saved customer.
     */
    private void qryCustomersMain(String searchTerm) {
        String sql = "";
        if (!searchTerm.isEmpty()) {
            // The term is escaped with sqlText and wrapped in % wildcards, so "ann" becomes WHERE
            // name like '%ann%'. An empty term adds no WHERE clause.
            sql = " WHERE name like '%"+sqlText(searchTerm)+"%' ";
        }
        String qryStr="Select * from TBLCUSTOMERS "+sql+"order by name";  
        try {customersMainData.clear();}
        catch (UnsupportedOperationException e) {System.out.println(e);SharedFunctions.alertMe(e.toString());}
        try {
            ResultSet rs = DBUtil.dbExecuteQuery(qryStr);
            while(rs.next()) {
                Integer id = rs.getInt("id");
                String name = rs.getString("name");
                String prefix = rs.getString("prefix");
                Integer lessonLength = rs.getInt("lesson_length");
                String rate = rs.getString("rate");
                Integer rateMinutes = rs.getInt("rate_minutes");
                String emailAddresses = rs.getString("email_addresses");
                String workbooks = rs.getString("workbooks");
                customersMainData.add(new Customer(id,name,prefix,lessonLength,rate,rateMinutes,emailAddresses,workbooks,new Button(""),this));
            }
        } 
        catch (SQLException | ClassNotFoundException e) {
            System.out.println(e);  
            SharedFunctions.alertMe(e.toString());
        }
    }
    
    /**
     * Loads one customer's lessons, newest first, optionally filtered by a search term in the
     * note.
     */
    private void qryLessons(Integer pCustomerId, String searchTerm) {
        String sql = " where customer_id="+pCustomerId;
        if (!searchTerm.isEmpty()) {
            sql += " AND (note like '%"+sqlText(searchTerm)+"%') ";
        }
        // lesson_date desc puts the latest lesson directly under the "New" row, which is always
        // added first.
        String qryStr="Select * from TBLLESSONS "+sql+" order by lesson_date desc";  
        try {lessonsData.clear();}
        catch (UnsupportedOperationException e) {System.out.println(e);SharedFunctions.alertMe(e.toString());}
        try {
            // Customer id 0 comes from initialize before anything is picked. No "New" row is added
            // in that case, so no lesson can be created without a customer.
            if (pCustomerId != 0) {
                // The date text "New" is the marker that completeDetail, disableDetail and
                // buttonMainSave_click use to treat this row as a lesson still to be inserted.
                lessonsData.add(new Lesson(0,0,"New",0,"","0",0,"",this));
            }
            ResultSet rs = DBUtil.dbExecuteQuery(qryStr);
            while(rs.next()) {
                Integer id = rs.getInt("id");
                Integer customerId = rs.getInt("customer_id");
                String lessonDate = rs.getString("lesson_date");
                Integer lessonLength = rs.getInt("lesson_length");
                String note = rs.getString("note");
                String rate = rs.getString("rate");
                Integer rateMinutes = rs.getInt("rate_minutes");
                String workbooks = rs.getString("workbooks");
                lessonsData.add(new Lesson(id,customerId,lessonDate,lessonLength,note,rate,rateMinutes,workbooks,this));
            }
        } 
        catch (SQLException | ClassNotFoundException e) {
            System.out.println(e);  
            SharedFunctions.alertMe(e.toString());
        }
    }
    
    /**
     * Reloads all materials with no ORDER BY, after the id-0 hint row that buttonMaterialsHandler
     * turns into the addition window.
     */
    public void qryMaterials() {
        String qryStr="Select * from TBLMATERIALS";  
        try {materialsData.clear();}
        catch (UnsupportedOperationException e) {System.out.println(e);SharedFunctions.alertMe(e.toString());}
        try {
            materialsData.add(new Materials(0,0,"Press + button to add a new material.",0,"",new Button(""),this));
            ResultSet rs = DBUtil.dbExecuteQuery(qryStr);
            while(rs.next()) {
                Integer id = rs.getInt("id");
                Integer matTypeId = rs.getInt("mat_type_id");
                String description = rs.getString("description");
                Integer level = rs.getInt("level");
                String path = rs.getString("path");
                materialsData.add(new Materials(id,matTypeId, description, level,path,new Button(""),this));
            }
        } 
        catch (SQLException | ClassNotFoundException e) {
            System.out.println(e);  
            SharedFunctions.alertMe(e.toString());
        }
    }
    
    /**
     * Lists the materials linked to one lesson from qryLessons_MATERIALS, which supplies lesson,
     * type, level and path columns together. No input row is added, because links are created in
     * the material window.
     */
    public void qryLessonsMaterials(Integer pLessonId) {
        String qryStr="Select * from qryLessons_MATERIALS where lesson_id="+pLessonId;  
        try {lessonsMaterialsData.clear();}
        catch (UnsupportedOperationException e) {System.out.println(e);SharedFunctions.alertMe(e.toString());}
        try {
            ResultSet rs = DBUtil.dbExecuteQuery(qryStr);
            while(rs.next()) {
                Integer id = rs.getInt("id");
                Integer materialId = rs.getInt("material_id");
                Integer lessonId = rs.getInt("lesson_id");
                String lessonDate = rs.getString("lesson_date");
                Integer lessonLength = rs.getInt("lesson_length");
                String lessonNote = rs.getString("lesson_note");
                Integer matTypeId = rs.getInt("mat_type_id");
                String materialName = rs.getString("material_name");
                String materialDescription = rs.getString("material_description");
                Integer levelId = rs.getInt("level_id");
                String level = rs.getString("level");
                String path = rs.getString("path");
                lessonsMaterialsData.add(new LessonsMaterials(id,materialId,lessonId, lessonDate,lessonLength,lessonNote,matTypeId,materialName,materialDescription,levelId, level,path,new Button(""),this));
            }
        } 
        catch (SQLException | ClassNotFoundException e) {
            System.out.println(e);  
            SharedFunctions.alertMe(e.toString());
        }
    }
    
    /**
     * Rebuilds both type lists together from one sorted query. The "*" row goes only into
     * materialsTypeData, and each database row is added to both lists as two distinct objects.
     */
    public void qryMaterialsType() {
        String qryStr="Select * from TBLMATERIALS_TYPE order by name";  
        try {materialsTypeData.clear();materialsTypeDataClean.clear();}
        catch (UnsupportedOperationException e) {System.out.println(e);SharedFunctions.alertMe(e.toString());}
        try {
            materialsTypeData.add(new MaterialsType(0,"*","","",this));
            ResultSet rs = DBUtil.dbExecuteQuery(qryStr);
            while(rs.next()) {
                Integer id = rs.getInt("id");
                String name = rs.getString("name");
                String folderId = rs.getString("folderid");
                String folderPath = rs.getString("folderpath");
                materialsTypeData.add(new MaterialsType(id,name,folderId,folderPath,this));
                materialsTypeDataClean.add(new MaterialsType(id,name,folderId,folderPath, this));
            }
        } 
        catch (SQLException | ClassNotFoundException e) {
            System.out.println(e);  
            SharedFunctions.alertMe(e.toString());
        }
    }
    
    /**
     * Reloads the type-to-extension pairs after an id-0 row with zero ids, whose two selectors act
     * as the input line.
     */
    public void qryMaterialsTypeExt() {
        String qryStr="Select * from TBLMATERIALS_TYPE_EXT";  
        try {materialsTypeExtData.clear();}
        catch (UnsupportedOperationException e) {System.out.println(e);SharedFunctions.alertMe(e.toString());}
        try {
            materialsTypeExtData.add(new MaterialsTypeExt(0,0,0,this));
            ResultSet rs = DBUtil.dbExecuteQuery(qryStr);
            while(rs.next()) {
                Integer id = rs.getInt("id");
                Integer mat_id = rs.getInt("mat_id");
                Integer ext_id = rs.getInt("ext_id");
                materialsTypeExtData.add(new MaterialsTypeExt(id,mat_id,ext_id, this));
            }
        } 
        catch (SQLException | ClassNotFoundException e) {
            System.out.println(e);  
            SharedFunctions.alertMe(e.toString());
        }
    }
    
    /**
     * Levels follow the same two-list pattern as material types, sorted by level text, with the
     * "*" row only in levelsData.
     */
    private void qryLevels() {
        String qryStr="Select * from tbllevels order by level";  
        try {levelsData.clear();levelsDataClean.clear();}
        catch (UnsupportedOperationException e) {System.out.println(e);SharedFunctions.alertMe(e.toString());}
        try {
            levelsData.add(new Levels(0,"*",this));
            ResultSet rs = DBUtil.dbExecuteQuery(qryStr);
            while(rs.next()) {
                Integer id = rs.getInt("id");
                String level = rs.getString("level");
               
                levelsData.add(new Levels(id,level,this));
                levelsDataClean.add(new Levels(id,level, this));
            }
        } 
        catch (SQLException | ClassNotFoundException e) {
            System.out.println(e);  
            SharedFunctions.alertMe(e.toString());
        }
    }
    
    /**
     * Reloads extensions sorted by their text, after the id-0 "*" input row.
     */
    private void qryExtensions() {
        String qryStr="Select * from tblextensions order by extension";  
        try {extensionsData.clear();}
        catch (UnsupportedOperationException e) {System.out.println(e);SharedFunctions.alertMe(e.toString());}
        try {
            extensionsData.add(new Extensions(0,"*",this));
            ResultSet rs = DBUtil.dbExecuteQuery(qryStr);
            while(rs.next()) {
                Integer id = rs.getInt("id");
                String extension = rs.getString("extension");
               
                extensionsData.add(new Extensions(id,extension,this));
            }
        } 
        catch (SQLException | ClassNotFoundException e) {
            System.out.println(e);  
            SharedFunctions.alertMe(e.toString());
        }
    }
    
    /**
     * Opens the material selection window as a modal stage. With showAdditionOnly true it is tied
     * to lesson 0, for adding materials from the settings tab; otherwise it is tied to the
     * selected lesson.
     */
    @FXML
    private void fOpenWindow(Boolean showAdditionOnly) {
        try {
            Integer lessonId;
            // The non-addition path needs a lesson selected in tvMainLessons, because its id is
            // read straight from the selection.
            if (!showAdditionOnly) {
                lessonId = tvMainLessons.getSelectionModel().getSelectedItem().getId();
            }
            else {
                lessonId = 0;
            }
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("FXMLWin.fxml"));
            Parent root1 = fxmlLoader.load();
            FXMLWinController controller = fxmlLoader.getController();
            // lessonId and parentController are assigned before initMe is called, so the child
            // controller has both when it sets itself up.
            controller.lessonId = lessonId;
            controller.parentController = this;
            controller.initMe(showAdditionOnly);
            Stage stage = new Stage();
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.getIcons().add(new Image("/assets/icons/sortea_logo_s.png"));
            stage.setTitle("Select Material");
            stage.setScene(new Scene(root1)); 
            stage.show();
            // onCloseRequest fires when the user closes the window from its frame, not when code
            // calls close(). At that point the lesson's material list is reloaded to show links
            // added in the child window.
            stage.setOnCloseRequest(we -> {
                System.out.println("Stage is closing");
                qryLessonsMaterials(lessonId);
            });
        } catch (IOException e) {
            System.out.println(e);  
            SharedFunctions.alertMe(e.toString());
        }
    }
    
    /**
     * Picking a customer reloads that customer's lessons and blanks the detail form through a
     * synthetic lesson dated "Empty".
     */
    @FXML
    private void tvMainCustomers_click(MouseEvent event) {
        if (tvMainCustomers.getSelectionModel().getSelectedIndex() < 0) {return;}
        Customer customer = tvMainCustomers.getSelectionModel().getSelectedItem();
        qryLessons(customer.getId(),"");
        completeDetail(new Lesson(0,0,"Empty",0,"","0",0,"",this),customer);
        // This runs after qryLessons because disableDetail sizes lessonsData to decide whether
        // lesson search is allowed.
        disableDetail(true);
    }
    
    /**
     * Picking a lesson fills the form, loads its materials and enables the detail controls.
     * disableDetail then turns the material actions back off when the row is the "New" marker.
     */
    @FXML
    private void tvMainLessons_click(MouseEvent event) {
        if (tvMainLessons.getSelectionModel().getSelectedIndex() < 0) {return;}
        Customer customer = tvMainCustomers.getSelectionModel().getSelectedItem();
        Lesson lesson = tvMainLessons.getSelectionModel().getSelectedItem();
        completeDetail(lesson,customer);
        qryLessonsMaterials(lesson.getId());
        disableDetail(false);
        // A new lesson choice resets the attachment list to just the id-0 browse row, so files
        // from an earlier lesson are not carried into its email.
        downloadedLessonMaterials.clear();
        downloadedLessonMaterials.add(new Attachments(0,"attach","","",this));
    }
    
    /**
     * Builds the lists, wires the table columns, loads every list from the database, binds the
     * lists to the tables and then loads the settings.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        
        // The level, extension and type-extension tabs are taken out of the pane. Their tables and
        // columns are still wired and loaded below.
        tabPaneMain.getTabs().remove(tabLevel);
        tabPaneMain.getTabs().remove(tabExtensions);
        tabPaneMain.getTabs().remove(tabMatTypeExtension);
        
        // The lists must exist before the qry calls further down, because each of those calls
        // clears one of these lists first.
        customersData = FXCollections.observableArrayList();
        customersMainData = FXCollections.observableArrayList();
        materialsData = FXCollections.observableArrayList();
        materialsTypeData = FXCollections.observableArrayList();
        materialsTypeDataClean = FXCollections.observableArrayList();
        levelsData = FXCollections.observableArrayList();
        levelsDataClean = FXCollections.observableArrayList();
        extensionsData = FXCollections.observableArrayList();
        materialsTypeExtData = FXCollections.observableArrayList();
        lessonsData = FXCollections.observableArrayList();
        lessonsMaterialsData = FXCollections.observableArrayList();
        downloadedLessonMaterials = FXCollections.observableArrayList();
        gdriveLessonMaterials = FXCollections.observableArrayList();
        statisticsCustomerData = FXCollections.observableArrayList();
        
        
        colCustomerName.setCellValueFactory(new PropertyValueFactory<>("name"));
        colCustomerPrefix.setCellValueFactory(new PropertyValueFactory<>("prefix"));
        colCustomerLessonLength.setCellValueFactory(new PropertyValueFactory<>("lessonLength"));
        colCustomerRate.setCellValueFactory(new PropertyValueFactory<>("rate"));
        colCustomerRateMinutes.setCellValueFactory(new PropertyValueFactory<>("rateMinutes"));
        colCustomerEmailAddresses.setCellValueFactory(new PropertyValueFactory<>("emailAddresses"));
        colCustomerWorkbooks.setCellValueFactory(new PropertyValueFactory<>("workbooks"));
        // The action column shows the button object carried by each row. Its clicks reach the
        // button handlers, because every row is built with this controller.
        colCustomerAction.setCellValueFactory(new PropertyValueFactory<>("button"));
        colCustomerName.setCellFactory(column ->   new EditableStringTableCell<>());
        colCustomerPrefix.setCellFactory(column ->   new EditableStringTableCell<>());
        colCustomerLessonLength.setCellFactory(column ->   new EditableIntegerTableCell<>());
        colCustomerRate.setCellFactory(column ->   new EditableStringTableCell<>());
        colCustomerRateMinutes.setCellFactory(column ->   new EditableIntegerTableCell<>());
        colCustomerEmailAddresses.setCellFactory(column ->   new EditableStringTableCell<>());
        colCustomerWorkbooks.setCellFactory(column ->   new EditableStringTableCell<>());
        // highlight the row used for adding a new record
        tvSetCustomers.setRowFactory(tv -> new TableRow<Customer>() {
            @Override
            public void updateItem(Customer item, boolean empty) {
                super.updateItem(item, empty) ;
                if (item != null) {
                    if (item.getId().equals(0)) {
                        setStyle("-fx-background-color: yellow;-fx-text-background-color:black;");
                    } else {
                        setStyle("");
                    }
                }
            }
        });
        
        // The type and level columns display the row's chbType and chbLevel properties and have no
        // text cell factory, so tvSetMaterials_change never receives them.
        colMaterialsType.setCellValueFactory(new PropertyValueFactory<>("chbType"));
        colMaterialsDescr.setCellValueFactory(new PropertyValueFactory<>("description"));
        colMaterialsLevel.setCellValueFactory(new PropertyValueFactory<>("chbLevel"));
        colMaterialsPath.setCellValueFactory(new PropertyValueFactory<>("path"));
        colMaterialsAction.setCellValueFactory(new PropertyValueFactory<>("button"));
        colMaterialsOpen.setCellValueFactory(new PropertyValueFactory<>("openButton"));
        colMaterialsDescr.setCellFactory(column ->   new EditableStringTableCell<>());
        colMaterialsPath.setCellFactory(column ->   new EditableStringTableCell<>());

        colMainMaterialsName.setCellValueFactory(new PropertyValueFactory<>("materialName"));
        colMainMaterialsDescr.setCellValueFactory(new PropertyValueFactory<>("materialDescription"));
        colMainMaterialsLevel.setCellValueFactory(new PropertyValueFactory<>("level"));
        colMainMaterialsPath.setCellValueFactory(new PropertyValueFactory<>("path"));
        colMainMaterialsAction.setCellValueFactory(new PropertyValueFactory<>("button"));
        colMainMaterialsOpen.setCellValueFactory(new PropertyValueFactory<>("openButton"));
        tvSetMaterials.setRowFactory(tv -> new TableRow<Materials>() {
            @Override
            public void updateItem(Materials item, boolean empty) {
                super.updateItem(item, empty) ;
                if (item != null) {
                    if (item.getId().equals(0)) {
                        setStyle("-fx-background-color: yellow;-fx-text-background-color:black;");
                    } else {
                        setStyle("");
                    }
                }
            }
        });
        
        colMaterialsTypeAction.setCellValueFactory(new PropertyValueFactory<>("button"));
        colMaterialsTypeName.setCellValueFactory(new PropertyValueFactory<>("name"));
        colMaterialsTypeName.setCellFactory(column ->   new EditableStringTableCell<>());
        colMaterialsTypeFolderId.setCellValueFactory(new PropertyValueFactory<>("folderId"));
        colMaterialsTypeFolderId.setCellFactory(column ->   new EditableStringTableCell<>());
        colMaterialsTypeFolderPath.setCellValueFactory(new PropertyValueFactory<>("folderPath"));
        colMaterialsTypeFolderPath.setCellFactory(column ->   new EditableStringTableCell<>());
        tvSetMaterialsType.setRowFactory(tv -> new TableRow<MaterialsType>() {
            @Override
            public void updateItem(MaterialsType item, boolean empty) {
                super.updateItem(item, empty) ;
                if (item != null) {
                    if (item.getId().equals(0)) {
                        setStyle("-fx-background-color: yellow;-fx-text-background-color:black;");
                    } else {
                        setStyle("");
                    }
                }
            }
        });
        
        colLevelAction.setCellValueFactory(new PropertyValueFactory<>("button"));
        colLevelName.setCellValueFactory(new PropertyValueFactory<>("level"));
        // TextFieldTableCell commits plain strings, which tvSetLevels_change passes on unchanged.
        colLevelName.setCellFactory(TextFieldTableCell.forTableColumn());

        colExtensionAction.setCellValueFactory(new PropertyValueFactory<>("button"));
        colExtensionName.setCellValueFactory(new PropertyValueFactory<>("extension"));
        colExtensionName.setCellFactory(TextFieldTableCell.forTableColumn());
        
        colMatExtAction.setCellValueFactory(new PropertyValueFactory<>("button"));
        colMatId.setCellValueFactory(new PropertyValueFactory<>("chbMat"));
        colExtId.setCellValueFactory(new PropertyValueFactory<>("chbExt"));

        colMainCustomerName.setCellValueFactory(new PropertyValueFactory<>("name"));
        colMainCustomerName.setCellFactory(TextFieldTableCell.forTableColumn());
        
        tvMainCustomers.getSelectionModel().selectedItemProperty().addListener(
                 (observable, oldValue, newValue) -> {});
        
        colMainLessonDate.setCellValueFactory(new PropertyValueFactory<>("lessonDate"));
        colMainLessonDate.setCellFactory(TextFieldTableCell.forTableColumn());
        
        tvMainLessons.getSelectionModel().selectedItemProperty().addListener(
                 (observable, oldValue, newValue) -> {});
        
        colStatisticsCustomerName.setCellValueFactory(new PropertyValueFactory<>("customerName"));
        colStatisticsCustomerLessonsCount.setCellValueFactory(new PropertyValueFactory<>("lessonsCount"));
        colStatisticsCustomerMaterialsCount.setCellValueFactory(new PropertyValueFactory<>("materialsCount"));
        colStatisticsCustomerIncome.setCellValueFactory(new PropertyValueFactory<>("income"));
           
        // The order loads types and levels before materials, and extensions before type-extension
        // rows. Keep that order when adding calls, since the row objects are built with this
        // controller while those lists are already filled.
        qryCustomers();
        qryMaterialsType();
        qryLevels();
        qryMaterials();
        qryExtensions();
        qryMaterialsTypeExt();
        qryLessons(0,"");
                
        
        // Binding these same list objects means every later clear and add by the qry methods shows
        // in the tables without another setItems.
        tvSetCustomers.setItems(customersData);
        tvMainCustomers.setItems(customersMainData);
        tvSetMaterials.setItems(materialsData);
        tvSetMaterialsType.setItems(materialsTypeData);
        tvSetLevels.setItems(levelsData);
        tvSetExtension.setItems(extensionsData);
        tvSetMaterialExtension.setItems(materialsTypeExtData);
        tvMainLessons.setItems(lessonsData);
        tvMainMaterials.setItems(lessonsMaterialsData);
        tvStatisticsCustomer.setItems(statisticsCustomerData);
        
        // The statistics range defaults to the first day of the current month through today.
        dpStatisticsFrom.setValue(LocalDate.now().withDayOfMonth(1));
        dpStatisticsTo.setValue(LocalDate.now());
        
        disableDetail(true);
        
        // Loads last because checkRegistrationOK reads SharedFunctions.settings, which only
        // loadSettings and a settings save assign.
        loadSettings();
        
    }
    
    /**
     * Handles the row button of the customers table. On the id-0 row it inserts the values typed
     * there; on any other row it deletes that customer after confirmation if no lesson refers to
     * it.
     */
    public void buttonCustomersHandler(Customer c){
        String qryStr = "";
        if (c.getId().equals(0)) {
            // The size includes the input row, so the check starts once two customers are saved
            // (size 3). Adding a third customer then needs a valid registration.
            if (customersData.size()>2) {
                if (!checkRegistrationOK()) { return; } 
            }
            // "*" is the name the input row is built with, so it means no name has been entered
            // yet.
            if (c.getName().equals("*")) {
                SharedFunctions.alertInfo("Enter customer data");
                return;
            }
            try {
                // sqlNumber validates the rate and may throw NumberFormatException, which is
                // caught below and cancels the insert. Text values are escaped with sqlText, and
                // the two Integer fields are written as they are.
                qryStr = "insert into tblcustomers (name,prefix,lesson_length,rate,rate_minutes,email_addresses,workbooks) values " +
                                "('"+sqlText(c.getName())+"','"+sqlText(c.getPrefix())+"',"+c.getLessonLength()+","+sqlNumber(c.getRate())+","+c.getRateMinutes()+",'"+sqlText(c.getEmailAddresses())+"','"+sqlText(c.getWorkbooks())+"')";
            } catch (NumberFormatException e) {
                System.out.println(e);
                SharedFunctions.alertMe(e.toString());
                return;
            }
        }
        else {
            Alert alert = new Alert(AlertType.CONFIRMATION, "Delete \""+c.getName()+"\"?");
            Optional<ButtonType> result = alert.showAndWait();
            if (result.get() == ButtonType.CANCEL) {return;}
            // A count of lessons for this customer above zero blocks the delete. See
            // databaseConstraints for how the count is read.
            if (databaseConstraints("select count(id) as rowcount from tbllessons where customer_id="+c.getId())) {
                SharedFunctions.alertMe("Customer can't be deleted because it's used in Lessons.");
                return;
            }
            qryStr = "Delete from tblcustomers where id = " + c.getId();
        }
        runQuery(qryStr);      
        qryCustomers();
    }
    
    /**
     * The materials input row opens the selection window in addition mode instead of inserting
     * here. Other rows are deleted after confirmation unless a lesson link uses them.
     */
    public void buttonMaterialsHandler(Materials c){
        if (c.getId().equals(0)) {
            // The size includes the hint row, so up to eight materials can be saved freely. Adding
            // a ninth (size 9 > 8) requires registration.
            if (materialsData.size()>8) {
                if (!checkRegistrationOK()) { return; } 
            }
            fOpenWindow(true);
        }
        else {
            Alert alert = new Alert(AlertType.CONFIRMATION, "Delete \""+c.getDescription()+"\"?");
            Optional<ButtonType> result = alert.showAndWait();
            if (result.get() == ButtonType.CANCEL) {return;}
            if (databaseConstraints("select count(id) as rowcount from tbllessons_materials where material_id="+c.getId())) {
                SharedFunctions.alertMe("Material can't be deleted because it's used in Lessons.");
            }
            else {
                String qryStr = "Delete from tblmaterials where id = " + c.getId();
                runQuery(qryStr);
                // Only the materials list is reloaded. Links in lessons cannot point to the
                // removed row, because the count check above passed.
                qryMaterials();
            }
        }
    }
    
    public void buttonMaterialsOpenHandler(Materials c){
        openMaterial(c.getPath());
        
    }
    
    public void buttonLessonsMaterialsOpenHandler(LessonsMaterials c){
        openMaterial(c.getPath());
        
    }
    
    /**
     * Opens a material by the prefix of its stored path. gdrive: is downloaded into a temp folder
     * and opened, share: is opened as a file, and url: is browsed. An empty path or any other
     * prefix does nothing.
     */
    private void openMaterial(String materialPath) {
        if (!materialPath.isEmpty()) {
                try {
                    if (materialPath.startsWith("gdrive:")) {
                        // download to temp
                        drive = DriveFiles.getDriveService();
                        // "gdrive:" is seven characters, so the rest is the Drive file id passed
                        // to DriveFiles.downloadFile.
                        materialPath = materialPath.substring(7);
                        String currentDir = System.getProperty("user.dir");
                        String dirPath = currentDir+File.separatorChar+"temp";
                        File dir = new File(dirPath);
                        // mkdir creates only the last folder, temp under the working directory,
                        // which is enough because user.dir already exists.
                        if (!dir.isDirectory()) {
                            dir.mkdir();
                        }
                        String filePath = DriveFiles.downloadFile(drive,true,materialPath, dirPath);
                        SharedFunctions.onDesktop(desktop -> desktop.open(new File(filePath)));
                    }
                    else if (materialPath.startsWith("share:")) {
                        // "share:" is six characters, so share:notes.pdf leaves notes.pdf, which
                        // is opened only if it exists.
                        materialPath = materialPath.substring(6);
                        File orgFile = new File(materialPath);
                        if (orgFile.exists()) {
                            SharedFunctions.onDesktop(desktop -> desktop.open(orgFile));
                        }
                        else {
                            SharedFunctions.alertMe("File does not exist.");
                        }
                    }
                    else if (materialPath.startsWith("url:")) {
                        // "url:" is four characters. URI parsing throws URISyntaxException on
                        // malformed text, which is reported below.
                        materialPath = materialPath.substring(4);
                        URI uri = new URI(materialPath);
                        SharedFunctions.onDesktop(desktop -> desktop.browse(uri));
                    }
                } catch (IOException | URISyntaxException e) {
                    System.out.println(e);
                    SharedFunctions.alertMe(e.toString());
                }
            }
    }
    
    /**
     * Removes one material link from a lesson after confirmation and reloads that lesson's list.
     * The material itself stays in TBLMATERIALS.
     */
    public void buttonLessonsMaterialsHandler(LessonsMaterials c){
        Alert alert = new Alert(AlertType.CONFIRMATION, "Delete \""+c.getMaterialName()+"\"?");
        Optional<ButtonType> result = alert.showAndWait();
        if (result.get() == ButtonType.CANCEL) {return;}
        String qryStr = "Delete from tbllessons_materials where id = " + c.getId();
        runQuery(qryStr);
        qryLessonsMaterials(c.getLessonId());
    }
    
    /**
     * Inserts the material type typed in the input row, or deletes a saved type once neither
     * materials nor type-extension pairs refer to it.
     */
    public void buttonMaterialsTypeHandler(MaterialsType c){
        String qryStr = "";
        if (c.getId().equals(0)) {
            if (c.getName().equals("*")) {
                SharedFunctions.alertInfo("Enter material type data");
                return;
            }
            qryStr = "insert into tblmaterials_type (name,folderid,folderpath) values ('"+sqlText(c.getName())+"','"+sqlText(c.getFolderId())+"','"+sqlText(c.getFolderPath())+"')";
        }
        else {
            Alert alert = new Alert(AlertType.CONFIRMATION, "Delete \""+c.getName()+"\"?");
            Optional<ButtonType> result = alert.showAndWait();
            if (result.get() == ButtonType.CANCEL) {return;}
            // The two reference checks run in turn, and either one can stop the delete with its
            // own message.
            if (databaseConstraints("select count(id) as rowcount from tblmaterials where mat_type_id="+c.getId())) {
                SharedFunctions.alertMe("Material type can't be deleted because it's used in Materials.");
                return;
            }
            if (databaseConstraints("select count(id) as rowcount from tblmaterials_type_ext where mat_id="+c.getId())) {
                SharedFunctions.alertMe("Material type can't be deleted because it's used in Material type extensions.");
                return;
            }
            qryStr = "Delete from tblmaterials_type where id = " + c.getId();
        }
        runQuery(qryStr);      
        // Materials are reloaded as well, so their rows are rebuilt against the changed type list.
        qryMaterialsType();
        qryMaterials();
    }
    
    /**
     * Inserts or deletes a level. A delete is blocked while any material's level column holds this
     * level's id.
     */
    public void buttonLevelsHandler(Levels c){
        String qryStr = "";
        if (c.getId().equals(0)) {
            if (c.getLevel().equals("*")) {
                SharedFunctions.alertInfo("Enter level data");
                return;
            }
            qryStr = "insert into tbllevels (level) values ('"+sqlText(c.getLevel())+"')";
        }
        else {
            Alert alert = new Alert(AlertType.CONFIRMATION, "Delete \""+c.getLevel()+"\"?");
            Optional<ButtonType> result = alert.showAndWait();
            if (result.get() == ButtonType.CANCEL) {return;}
            if (databaseConstraints("select count(id) as rowcount from tblmaterials where level="+c.getId())) {
                SharedFunctions.alertMe("Level can't be deleted because it's used in Materials.");
                return;
            }
            qryStr = "Delete from tbllevels where id = " + c.getId();
        }
        runQuery(qryStr);      
        qryLevels();
        qryMaterials();
        qryMaterialsTypeExt();
    }
    
    /**
     * Inserts or deletes an extension. A delete is blocked while any type-extension pair uses its
     * id.
     */
    public void buttonExtensionsHandler(Extensions c){
        String qryStr = "";
        if (c.getId().equals(0)) {
            if (c.getExtension().equals("*")) {
                SharedFunctions.alertInfo("Enter extension data");
                return;
            }
            qryStr = "insert into tblextensions (extension) values ('"+sqlText(c.getExtension())+"')";
        }
        else {
            Alert alert = new Alert(AlertType.CONFIRMATION, "Delete \""+c.getExtension()+"\"?");
            Optional<ButtonType> result = alert.showAndWait();
            if (result.get() == ButtonType.CANCEL) {return;}
            if (databaseConstraints("select count(id) as rowcount from tblmaterials_type_ext where ext_id="+c.getId())) {
                SharedFunctions.alertMe("Extension can't be deleted because it's used in Materials type extensions.");
                return;
            }
            qryStr = "Delete from tblextensions where id = " + c.getId();
        }
        runQuery(qryStr);      
        qryExtensions();
        qryMaterialsTypeExt();
    }
    
    /**
     * Adds or removes one material-type-to-extension pair. Deleting needs only a confirmation,
     * because nothing else is checked for this table.
     */
    public void buttonMatExtHandler(MaterialsTypeExt c){
        String qryStr = "";
        if (c.getId().equals(0)) {
            // Selection index 0 in either selector of the input row counts as nothing chosen, so
            // both must point past the first entry before the ids are inserted.
            if (c.getChbMat().getSelectionModel().getSelectedIndex() == 0 || c.getChbExt().getSelectionModel().getSelectedIndex() == 0) {
                SharedFunctions.alertInfo("Enter material extension data");
                return;
            }
            qryStr = "insert into tblmaterials_type_ext (mat_id,ext_id) values ("+c.getMatId()+","+c.getExtId()+")";
        }
        else {
            Alert alert = new Alert(AlertType.CONFIRMATION, "Delete record?");
            Optional<ButtonType> result = alert.showAndWait();
            if (result.get() == ButtonType.CANCEL) {return;}
            qryStr = "Delete from tblmaterials_type_ext where id = " + c.getId();
        }
        runQuery(qryStr);      
        qryMaterialsTypeExt();
    }
    
    /**
     * Switches the lesson detail controls together, then adjusts two groups on their own. Lesson
     * search depends on how many lessons are loaded, and the material actions stay off for an
     * unsaved "New" lesson.
     */
    private void disableDetail(Boolean disable) {
        txMainLessonLength.setDisable(disable);
        txMainLessonRate.setDisable(disable);
        txMainLessonRateMinutes.setDisable(disable);
        txMainNote.setDisable(disable);
        txMainLessonWorkbooks.setDisable(disable);
        lblMainLessonDate.setDisable(disable);
        lblMainNote.setDisable(disable);
        lblMainLessonLength.setDisable(disable);
        lblMainLessonRate.setDisable(disable);
        lblMainLessonRateMinutes.setDisable(disable);
        lblMainLessonWorkbooks.setDisable(disable);
        cmdMainSave.setDisable(disable);
        dpMainLessonDate.setDisable(disable);
        cmdMainAddMaterials.setDisable(disable);
        cmdMainDownloadMaterials.setDisable(disable);
        tvMainMaterials.setDisable(disable);  
        cmdMainDelete.setDisable(disable);
        cmdMainEmail.setDisable(disable);
        // lessonsData holds the "New" row plus saved lessons. Search is enabled from one saved
        // lesson (size 2) upward, and a list with only the marker row keeps it off.
        if (lessonsData.size()>1) {
            txLessonsMainSearch.setDisable(false);
            cmdLessonsMainSearch.setDisable(false);
        } else {
            txLessonsMainSearch.setDisable(true);
            cmdLessonsMainSearch.setDisable(true);
        }
        try {
            // This runs after the general toggle so it can override it. A "New" lesson has no
            // database id yet, so only Save stays active.
            if (tvMainLessons.getSelectionModel().getSelectedItem() != null)
                if (tvMainLessons.getSelectionModel().getSelectedItem().getLessonDate().equals("New")) {
                    cmdMainAddMaterials.setDisable(true);
                    cmdMainDownloadMaterials.setDisable(true);
                    tvMainMaterials.setDisable(true); 
                    cmdMainDelete.setDisable(true);
                    cmdMainEmail.setDisable(true);
                    cmdMainSave.setDisable(false);
                }
        }
        catch (NullPointerException e) {System.out.println(e);SharedFunctions.alertMe(e.toString());}
    }
    
    /**
     * Fills the form according to the lesson's date marker. "New" takes the customer's defaults
     * with today's date, "Empty" blanks every field, and any other value is a saved lesson copied
     * field by field.
     */
    private void completeDetail(Lesson lesson, Customer customer) {
        switch (lesson.getLessonDate()) {
            case "New" :
                // A new lesson copies the customer's length, rate, per-minute rate and workbooks.
                // After the save they are stored with the lesson, so later customer edits leave
                // past lessons as they are.
                txMainLessonLength.setText(String.valueOf(customer.getLessonLength()));
                txMainNote.setText("");
                dpMainLessonDate.setValue(LocalDate.now());
                txMainLessonRate.setText(customer.getRate());
                txMainLessonWorkbooks.setText(customer.getWorkbooks());
                txMainLessonRateMinutes.setText(String.valueOf(customer.getRateMinutes()));
                break;
            case "Empty" :
                txMainLessonLength.setText("");
                txMainNote.setText("");
                dpMainLessonDate.setValue(null);
                txMainLessonRate.setText("");
                txMainLessonWorkbooks.setText("");
                txMainLessonRateMinutes.setText("");
                break;
            default:
                txMainLessonLength.setText(String.valueOf(lesson.getLessonLength()));
                txMainNote.setText(lesson.getNote());
                // LocalDate.parse accepts only ISO year-month-day text. Saved lesson dates must
                // therefore come back from the database in that form, or a DateTimeParseException
                // is thrown.
                dpMainLessonDate.setValue(LocalDate.parse(lesson.getLessonDate()));
                txMainLessonRate.setText(lesson.getRate());
                txMainLessonWorkbooks.setText(lesson.getWorkbooks());
                txMainLessonRateMinutes.setText(String.valueOf(lesson.getRateMinutes()));
                break;
        }
    }
    
    /**
     * Inserts the "New" lesson or updates the selected one from the form, then reloads the lessons
     * and reselects the saved row. A customer and a lesson must both be selected.
     */
    @FXML
    private void buttonMainSave_click(ActionEvent event) {
        Customer customer = tvMainCustomers.getSelectionModel().getSelectedItem();
        Lesson lesson = tvMainLessons.getSelectionModel().getSelectedItem();
        
        String qryStr;
        Integer lessonId;
        
        String lessonLength;
        String lessonRate;
        String lessonRateMinutes;
        try {
            // All three numbers are checked before any SQL is built. An empty or non-numeric field
            // throws NumberFormatException, which shows an alert and leaves the database
            // untouched.
            lessonLength = sqlNumber(txMainLessonLength.getText());
            lessonRate = sqlNumber(txMainLessonRate.getText());
            lessonRateMinutes = sqlNumber(txMainLessonRateMinutes.getText());
        } catch (NumberFormatException e) {
            System.out.println(e);
            SharedFunctions.alertMe(e.toString());
            return;
        }
        
        // The date comes from DatePicker.getValue, whose LocalDate.toString writes ISO text. That
        // matches the format completeDetail parses back.
        if (lesson.getLessonDate().equals("New")) {
            qryStr = "insert into tbllessons (customer_id,lesson_date,lesson_length,note,rate,rate_minutes,workbooks) values " +
                            "("+customer.getId()+",'"+dpMainLessonDate.getValue()+"',"+lessonLength+",'"+sqlText(txMainNote.getText())+"',"+lessonRate+","+lessonRateMinutes+",'"+sqlText(txMainLessonWorkbooks.getText())+"')";
            // Id 0 tells selectLessonIndex to look up the id the database just assigned.
            lessonId = 0;
        } else {
            qryStr = "update tbllessons set lesson_date='"+dpMainLessonDate.getValue()+"',lesson_length="+lessonLength+",note='"+sqlText(txMainNote.getText())+"',rate="+lessonRate+",rate_minutes="+lessonRateMinutes+",workbooks='"+sqlText(txMainLessonWorkbooks.getText())+"' where id="+lesson.getId();
            lessonId = lesson.getId();
        }       
        
        runQuery(qryStr);
        // The reload replaces every Lesson object, so the saved row must be found again by id
        // rather than by the old reference.
        qryLessons(customer.getId(),"");
        selectLessonIndex(lessonId);
        disableDetail(false);
    }
    
    /**
     * Selects the lesson with the given id in the freshly loaded list. An id of 0 is first
     * replaced by the highest lesson id in the table, taken to be the row just inserted.
     */
    private void selectLessonIndex(Integer lessonId) {
        if (lessonId.equals(0)) {
            try {
                ResultSet rs = DBUtil.dbExecuteQuery("select max(id) as maxid from tbllessons");
                rs.first();
                lessonId = rs.getInt("maxid");
            } catch (SQLException | ClassNotFoundException e) {
                System.out.println(e);  
                SharedFunctions.alertMe(e.toString());
            }
        }
        // If no row matches, the fallback is a new Lesson object that equals no row in the list.
        Lesson lesson = new Lesson();
        for (Lesson l: lessonsData) {
            if (l.getId().equals(lessonId)) {
                lesson = l;
                break;
            }
        }
        tvMainLessons.getSelectionModel().select(lesson);
    }
    
    /**
     * Deletes the selected lesson and its material links after confirmation, then reloads that
     * customer's lessons and blanks the form.
     */
    @FXML
    private void buttonMainDelete_click(ActionEvent event) {
        Lesson lesson = tvMainLessons.getSelectionModel().getSelectedItem();
        Customer customer = tvMainCustomers.getSelectionModel().getSelectedItem();
        String qryStr = "Delete from tbllessons where id = " + lesson.getId();
        String qryStr2 = "Delete from tbllessons_materials where lesson_id = " + lesson.getId();
        Alert alert = new Alert(AlertType.CONFIRMATION, "Delete lesson \""+lesson.getLessonDate()+"\"?");
        Optional<ButtonType> result = alert.showAndWait();
        if (result.get() == ButtonType.CANCEL) {return;}
        // Two separate statements with no transaction: the lesson row first, then every link whose
        // lesson_id matches it.
        runQuery(qryStr);
        runQuery(qryStr2);
        qryLessons(lesson.getCustomerId(),"");
        // This runs after the reload so that disableDetail sees the reduced lesson count when
        // setting the search controls.
        disableDetail(true);
        completeDetail(new Lesson(0,0,"Empty",0,"","0",0,"",this),customer);
        lessonsMaterialsData.clear();
    }
    
    @FXML
    private void fDownloadMaterials() {
        // An empty path from the folder chooser means nothing was chosen, and the method does
        // nothing.
        String dirPath = SharedFunctions.browseForFolder(cmdMainDownloadMaterials);
        if (!dirPath.isEmpty()) {
            // The download runs on a background thread. Progress reaches the status bar only
            // through updateMessage, which the label is bound to below. It works on copies: the
            // lesson's materials as they are now, and attachments that replace the shared list
            // only when it ends, so another lesson chosen meanwhile changes neither.
            List<LessonsMaterials> materials = new ArrayList<>(lessonsMaterialsData);
            List<Attachments> attachments = new ArrayList<>();
            Task<Void> task = new Task<Void>() {
                @Override protected Void call() throws InterruptedException {
                    // The id-0 browse row leads the new list, so the email window still offers
                    // adding files after a download.
                    attachments.add(new Attachments(0,"attach","","",FXMLMainController.this));
                    // The counter rises only for recognised prefixes. With three materials of
                    // which one has another prefix, the status ends at 2/3.
                    counter = 0;
                    updateMessage("Downloading materials " + String.valueOf(counter) + "/" + materials.size());
                    try {
                        for (LessonsMaterials mat: materials) {
                            String fileId = mat.getPath();
                            if (fileId.startsWith("gdrive:")) {
                                // The Drive service is created at most once per controller here,
                                // and later runs reuse the stored one.
                                if (drive == null) {
                                    drive = DriveFiles.getDriveService(); 
                                }
                                fileId = fileId.substring(7);
                                updateMessage("Downloading materials " + String.valueOf(++counter) + "/" + materials.size());
                                String filePath = DriveFiles.downloadFile(drive,true,fileId, dirPath);
                                // Attachment ids 1, 2 and 3 record whether the file came from
                                // Drive, a share copy or a generated shortcut. Id 0 is reserved
                                // for the browse row.
                                attachments.add(new Attachments(1,"attach","",filePath,FXMLMainController.this));
                            }
                            else if (fileId.startsWith("share:")) {
                                fileId = fileId.substring(6);
                                File orgFile = new File(fileId);
                                File destFile = new File(dirPath+File.separatorChar+orgFile.getName());
                                updateMessage("Downloading materials " + String.valueOf(++counter) + "/" + materials.size());
                                SharedFunctions.copyFileUsingChannel(orgFile, destFile);
                                attachments.add(new Attachments(2,"attach","",destFile.getAbsolutePath(),FXMLMainController.this));
                            }
                            else if (fileId.startsWith("url:")) {
                                fileId = fileId.substring(4);
                                // Each link becomes a .url file named after
                                // SharedFunctions.getTimestamp(), an underscore and the material
                                // name, inside the chosen folder.
                                String urlFile = dirPath+File.separatorChar+SharedFunctions.getTimestamp()+"_"+mat.getMaterialName()+".url";
                                updateMessage("Downloading materials " + String.valueOf(++counter) + "/" + materials.size());
                                SharedFunctions.createURLfile(urlFile, fileId);
                                attachments.add(new Attachments(3, "attach", "", urlFile, FXMLMainController.this));
                            }
                        }
                    } catch (IOException e) {
                        // call runs off the FX thread, so the alert is posted with
                        // Platform.runLater. The IOException ends the loop, and call still returns
                        // normally with the files gathered so far.
                        Platform.runLater(() -> SharedFunctions.alertMe(e.toString()));
                    }
                    return null;
                }
            };
            // onSucceeded runs on the FX thread once call returns. It is the point where the
            // shared attachment list is replaced and the dialogs can be shown.
            task.setOnSucceeded(event -> {
                downloadedLessonMaterials.setAll(attachments);
                try {
                    // The label's text is bound to the task message, and a bound property cannot
                    // be set. It must be unbound before setText.
                    lblStatusBar.textProperty().unbind();
                    lblStatusBar.setText("All materials downloaded.");
                    Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                    alert.setTitle("Next step");
                    alert.setHeaderText("Files have been downloaded successfully.");
                    alert.setContentText("What do you want to do with downloaded files?");

                    ButtonType buttonTypeOne = new ButtonType("Send by email");
                    ButtonType buttonTypeTwo = new ButtonType("Display in folder");
                    ButtonType buttonTypeCancel = new ButtonType("Nothing", ButtonBar.ButtonData.CANCEL_CLOSE);

                    alert.getButtonTypes().setAll(buttonTypeOne, buttonTypeTwo, buttonTypeCancel);

                    Optional<ButtonType> result = alert.showAndWait();
                    // "Send by email" opens the email window for whichever lesson is selected at
                    // that moment.
                    if (result.get() == buttonTypeOne){
                        // open email window
                        buttonEmailMaterials_click();
                    } else if (result.get() == buttonTypeTwo) {
                        // open folder
                        SharedFunctions.onDesktop(desktop -> desktop.open(new File(dirPath)));
                    }
                } catch (IOException ie) {SharedFunctions.alertMe(ie.toString());}  
            });
            // The binding is made before the thread starts, so every updateMessage from call
            // reaches the status bar.
            lblStatusBar.textProperty().bind(task.messageProperty());
            Thread t2 = new Thread(task);
            t2.setName("Task Time Updater");
            // As a daemon the download thread does not keep the application alive when the window
            // closes.
            t2.setDaemon(true);
            t2.start();
        }
    }
    
    /**
     * Copies the settings row into the Settings tab fields and into SharedFunctions.settings. With
     * several rows, each overwrites the previous one, so the last row read wins.
     */
    private void loadSettings() {
        try {
            String qryStr = "select * from tblSettings";
            ResultSet rs = DBUtil.dbExecuteQuery(qryStr);
            while(rs.next()) {
                String folderId = rs.getString("folderid");
                String folderPath = rs.getString("folderpath");
                Integer fileSystem = rs.getInt("filesystem"); 
                String emailAddress = rs.getString("email_address");
                String emailPassword = rs.getString("email_password");
                String emailSMTPServer = rs.getString("email_smtp_server");
                String emailSMTPPort = rs.getString("email_smtp_port");
                String emailSubject = rs.getString("email_subject");
                String emailBodyText = rs.getString("email_body_text");
                String registrationEmail = rs.getString("registration_email");
                String registrationCode = rs.getString("registration_code");
                txSettingsFolderId.setText(folderId);
                txSettingsFolderPath.setText(folderPath);
                txSettingsEmailAddress.setText(emailAddress);
                txSettingsEmailPassword.setText(emailPassword);
                txSettingsEmailSMTPServer.setText(emailSMTPServer);
                txSettingsEmailSMTPPort.setText(emailSMTPPort);
                txSettingsEmailSubject.setText(emailSubject);
                txSettingsEmailBodyText.setText(emailBodyText);
                txSettingsRegEmail.setText(registrationEmail);
                txSettingsRegCode.setText(registrationCode);
                // A new Settings object is built per row from the same values as the fields.
                // Registration checks elsewhere read this object, not the text fields.
                SharedFunctions.settings = new Settings(emailAddress,emailPassword,emailSMTPServer,emailSMTPPort,emailSubject,emailBodyText,registrationEmail,registrationCode);
            }
        } 
        catch (SQLException | ClassNotFoundException e) {
            System.out.println(e);  
            SharedFunctions.alertMe(e.toString());
        }
    }
    
    /**
     * Saves the Settings tab to the database and to SharedFunctions.settings. A registration email
     * whose code does not match is cleared together with the code before either is stored.
     */
    @FXML
    private void cmdSettingsSave_click() {
        String folderId = txSettingsFolderId.getText();
        String folderPath = txSettingsFolderPath.getText();
        String emailAddress = txSettingsEmailAddress.getText();
        String emailPassword = txSettingsEmailPassword.getText();
        String emailSMTPServer = txSettingsEmailSMTPServer.getText();
        String emailSMTPPort = txSettingsEmailSMTPPort.getText();
        String emailSubject = txSettingsEmailSubject.getText();
        String emailBodyText = txSettingsEmailBodyText.getText();
        String registrationEmail = txSettingsRegEmail.getText();
        String registrationCode = txSettingsRegCode.getText();
        if (!registrationEmail.isEmpty()) {
            // The expected code is derived from the entered email by
            // SharedFunctions.getRegistrationCode. With an empty email no check is made and both
            // values are stored as typed.
            if (!SharedFunctions.getRegistrationCode(registrationEmail).equals(registrationCode)) {
                SharedFunctions.alertMe("Registration code is incorrect.");
                registrationCode = "";
                registrationEmail = "";
                txSettingsRegCode.setText("");
            }
        }
        // The UPDATE has no WHERE clause, so it writes every row of tblSettings, in line with
        // loadSettings treating the table as one settings record.
        String sql = "update tblSettings set folderid='"+sqlText(folderId)+"',folderpath='"+sqlText(folderPath)+"',email_address='"+sqlText(emailAddress)+"',email_password='"+sqlText(emailPassword)+"',email_smtp_server='"+sqlText(emailSMTPServer)+"',email_smtp_port='"+sqlText(emailSMTPPort)+"',email_subject='"+sqlText(emailSubject)+"',email_body_text='"+sqlText(emailBodyText)+"',registration_email='"+sqlText(registrationEmail)+"',registration_code='"+sqlText(registrationCode)+"'";
        runQuery(sql);
        // Refreshing the shared Settings means checkRegistrationOK sees the new code at once, with
        // no reload.
        SharedFunctions.settings = new Settings(emailAddress,emailPassword,emailSMTPServer,emailSMTPPort,emailSubject,emailBodyText,registrationEmail,registrationCode);
    }
    
    /**
     * Runs a count query and reports whether it found any rows. The query must name its count
     * column rowcount.
     */
    private boolean databaseConstraints(String sql) {
        Integer rows = 0;
        try {
            ResultSet rs = DBUtil.dbExecuteQuery(sql);
            rs.next();
            rows = Integer.parseInt(rs.getString("rowcount"));
            rs.close();
        } 
        catch (SQLException | ClassNotFoundException e) {
            System.out.println(e);  
            SharedFunctions.alertMe(e.toString());
        }
        // A failed query leaves rows at 0, so the result is false and the caller goes ahead as if
        // nothing referred to the record.
        return rows>0;
    }
    
    /**
     * Opens the material window for the selected lesson, so a lesson must be selected.
     */
    @FXML 
    private void buttonAddMaterials_click() {
        fOpenWindow(false);
    }
    
    /**
     * Opens the email window for the selected lesson. The lesson's Drive materials are listed
     * first, because the window is built with this controller and reads the public lists.
     */
    @FXML
    private void buttonEmailMaterials_click() {
        try {
            Integer lessonId = tvMainLessons.getSelectionModel().getSelectedItem().getId();
            Customer customer = tvMainCustomers.getSelectionModel().getSelectedItem();
            gdriveLessonMaterials.clear();
            // Only paths starting with gdrive: are collected, each tagged with list type "gdrive"
            // and carrying its full prefixed path for buttonPermissionHandler.
            for (LessonsMaterials lm: lessonsMaterialsData) {
                if (lm.getPath().startsWith("gdrive:")) {
                    gdriveLessonMaterials.add(new Attachments(1,"gdrive",lm.getMaterialDescription(),lm.getPath(),this));
                }
            }
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("FXMLEmail.fxml"));
            Parent root1 = fxmlLoader.load();
            // The controller and stage are kept in fields because later attachment and link
            // handlers act on this open window.
            emailController = fxmlLoader.getController();
            emailController.customer = customer;
            emailController.lessonId = lessonId;
            emailController.parentController = this;
            emailController.initMe();
            emailStage = new Stage();
            emailStage.initModality(Modality.APPLICATION_MODAL);
            emailStage.getIcons().add(new Image("/assets/icons/sortea_logo_s.png"));
            emailStage.setResizable(false);
            emailStage.setTitle("Compose email");
            emailStage.setScene(new Scene(root1)); 
            emailStage.show();
            
            emailStage.setOnCloseRequest(we -> System.out.println("Stage is closing"));
        } catch (IOException e) {
            System.out.println(e);  
            SharedFunctions.alertMe(e.toString());
        }
    }
    
    /**
     * Handles the buttons in the email window's lists by list type. On "attach", the id-0 row
     * browses for a file and appends it, and any other row is removed. On "gdrive" the row is
     * dropped from the Drive list.
     */
    public void buttonActionHandler(Attachments c) {
        if (c.getListType().equals("attach")) {
            if (c.getId().equals(0)) {
                String attachmentPath = SharedFunctions.browseForFile(emailStage);
                // An empty result from the file chooser means it was cancelled, and nothing is
                // added.
                if (!attachmentPath.equals("")) {
                    downloadedLessonMaterials.add(new Attachments(1,"attach","",attachmentPath,this));
                }
            }
            else {
                downloadedLessonMaterials.remove(c);
            }
        }
        else if (c.getListType().equals("gdrive")) {
            gdriveLessonMaterials.remove(c);
        }
    }
    
    /**
     * Fetches the Drive web view link of an attachment and passes it to the open email window.
     * Only the webViewLink field is requested.
     */
    public void buttonPermissionHandler(Attachments c) {
        try {
            Drive drive = DriveFiles.getDriveService();
            // The first seven characters are the gdrive: prefix, so the rest is the Drive file id.
            com.google.api.services.drive.model.File file = drive.files().get(c.getPath().substring(7))
                        .setFields("webViewLink")
                        .execute();
            String shareableLink = file.getWebViewLink();
            emailController.setWebLink(shareableLink);
        } catch (IOException e) {
            System.out.println(e); 
            SharedFunctions.alertMe(e.toString());
        }
    }
    
    /**
     * Returns true when the stored registration code equals the code derived from the stored
     * registration email. Otherwise it explains the limit and offers to open the purchase page.
     */
    public Boolean checkRegistrationOK() {
        Boolean res = false;
        if (SharedFunctions.getRegistrationCode(SharedFunctions.settings.getRegistrationEmail()).equals(SharedFunctions.settings.getRegistrationCode())) {
            res = true;
        } else {
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setTitle("Information about registration");
            alert.setHeaderText("Software is not registered.");
            alert.setContentText("In order to use application without any limitations, registration code is needed. Please enter registration email and code in Settings tab or make a purchase.");

            Image image = new Image("/assets/icons/btn_buynowCC_LG.gif");
            ImageView imageView = new ImageView(image);
            alert.setGraphic(imageView);

            ButtonType buttonTypeBuy = new ButtonType("Buy");
            ButtonType buttonTypeCancel = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);

            alert.getButtonTypes().setAll(buttonTypeBuy, buttonTypeCancel);

            Optional<ButtonType> result = alert.showAndWait();
            // Choosing Buy only opens the purchase page in the browser, and the method still
            // returns false, so the add that asked is cancelled.
            if (result.get() == buttonTypeBuy){
                try {
                    URI buyPage = new URI("https://sortea.example/#buy");
                    SharedFunctions.onDesktop(desktop -> desktop.browse(buyPage));
                } catch (IOException | URISyntaxException e) {
                    System.out.println(e);
                }
            }
        }
        return res;
    }
    
    /**
     * Refreshes both the per-customer table and the monthly charts for the same date range from
     * the two pickers.
     */
    @FXML
    private void cmdStatisticsSearch_click() {
         qryStatisticsCustomer(dpStatisticsFrom.getValue(),dpStatisticsTo.getValue());
         qryStatisticsPeriodChart(dpStatisticsFrom.getValue(),dpStatisticsTo.getValue());
    }
    
    /**
     * Totals lessons, materials and income per customer from qrystatistics for an inclusive date
     * range. Both bounds are written as ISO text.
     */
    public void qryStatisticsCustomer(LocalDate dateFrom, LocalDate dateTo) {
        System.out.println(dateFrom.toString());
        // Grouping by customer_name alone merges customers that share a name into one row.
        String qryStr="Select customer_name,count(lesson_id) as lessons_count,sum(materials_count) as materials_total_count,sum(lesson_income) as income_total from qrystatistics where lesson_date >= '"+dateFrom.toString()+"' and lesson_date <= '"+dateTo.toString()+"' group by customer_name";  
        try {statisticsCustomerData.clear();}
        catch (UnsupportedOperationException e) {System.out.println(e);SharedFunctions.alertMe(e.toString());}
        try {
            ResultSet rs = DBUtil.dbExecuteQuery(qryStr);
            while(rs.next()) {
                String customerName = rs.getString("customer_name");
                Integer lessonsCount = rs.getInt("lessons_count");
                Integer materialsCount = rs.getInt("materials_total_count");
                String income = rs.getString("income_total");
                statisticsCustomerData.add(new QryStatisticsCustomer(customerName, lessonsCount, materialsCount, income, this));
            }
        } 
        catch (SQLException | ClassNotFoundException e) {
            System.out.println(e);  
            SharedFunctions.alertMe(e.toString());
        }
    }
    
    /**
     * Builds monthly series for lesson count, material count and income over the range. Lessons
     * and materials go to one chart and income to the other.
     */
    public void qryStatisticsPeriodChart(LocalDate dateFrom, LocalDate dateTo) {
        XYChart.Series seriesLessons = new XYChart.Series();
        XYChart.Series seriesMaterials = new XYChart.Series();
        XYChart.Series seriesIncome = new XYChart.Series();
        System.out.println(dateFrom.toString());
        String qryStr="select count(lesson_id) as lessons_count,year(lesson_date) as lessons_year, month(lesson_date) as lessons_month,sum(materials_count) as materials_total_count,sum(lesson_income) as income_total from qrystatistics where lesson_date >= '"+dateFrom.toString()+"' and lesson_date <= '"+dateTo.toString()+"' group by year(lesson_date),month(lesson_date)";
        try {
            // The old series are cleared and animation turned off before the new series are added.
            lcStatisticsChart.getData().clear();
            lcStatisticsChart.setAnimated(false);
            lcStatisticsIncomeChart.getData().clear();
            lcStatisticsIncomeChart.setAnimated(false);
            seriesLessons.setName("Lessons");
            seriesMaterials.setName("Materials");
            seriesIncome.setName("Income");
            ResultSet rs = DBUtil.dbExecuteQuery(qryStr);
            while(rs.next()) {
                Integer lessonsYear = rs.getInt("lessons_year");
                Integer lessonsMonth = rs.getInt("lessons_month");
                Integer lessonsCount = rs.getInt("lessons_count");
                Integer materialsCount = rs.getInt("materials_total_count");
                String income = rs.getString("income_total");
                // The label joins the year and the month number with no padding, so month 3 of
                // year Y reads Y3 and month 11 reads Y11. The points keep the order the rows
                // arrive in, as the query has no ORDER BY.
                String lessonsPeriod = lessonsYear.toString()+lessonsMonth.toString();
                seriesLessons.getData().add(new XYChart.Data(lessonsPeriod, lessonsCount));
                seriesMaterials.getData().add(new XYChart.Data(lessonsPeriod, materialsCount));
                // Income is read as text and any comma is turned into a decimal point, so 12,50
                // parses as 12.5.
                seriesIncome.getData().add(new XYChart.Data(lessonsPeriod, Double.parseDouble(income.replace(",","."))));
            }
            lcStatisticsChart.getData().add(seriesLessons);
            lcStatisticsChart.getData().add(seriesMaterials);
            lcStatisticsIncomeChart.getData().add(seriesIncome);
        } 
        catch (SQLException | ClassNotFoundException e) {
            System.out.println(e);  
            SharedFunctions.alertMe(e.toString());
        }
    }
    
    /**
     * Runs the name search over all customers in the main picker. An empty box shows them all
     * again.
     */
    @FXML
    private void cmdCustomersMainSearch_click() {
        qryCustomersMain(txCustomersMainSearch.getText());
    }
    
    /**
     * Searches lesson notes of the selected customer only, so a customer must be selected first.
     * The "New" row is added as usual.
     */
    @FXML
    private void cmdLessonsMainSearch_click() {
        Customer customer = tvMainCustomers.getSelectionModel().getSelectedItem();
        qryLessons(customer.getId(),txLessonsMainSearch.getText());
    }
    
}
