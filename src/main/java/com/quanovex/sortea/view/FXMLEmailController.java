/*
 * Runs the compose-email window for a lesson. The opener sets customer, parentController and
 * lessonId, then calls initMe, which fills the recipients, subject and body and shows the parent's
 * downloaded and Drive material lists. The Set-all handler reads each Drive file's web link on a
 * background task and appends the links to the message. Sending mails the body with the downloaded
 * materials attached. Closing the window asks the parent to reload the lesson's materials.
 */
package com.quanovex.sortea.view;

import com.quanovex.sortea.model.Attachments;
import com.quanovex.sortea.model.Customer;
import com.quanovex.sortea.model.DriveFiles;
import com.quanovex.sortea.model.Email;
import com.quanovex.sortea.model.SharedFunctions;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import java.io.IOException;
import java.net.URL;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import util.DBUtil;

public class FXMLEmailController implements Initializable {

    @FXML
    private TabPane tpEmail;
    @FXML
    private Tab tabCompose;
    @FXML
    private ProgressBar pbStatus;
    @FXML
    private TableView<Attachments> tvAttachments;
    @FXML
    private TableView<Attachments> tvGDriveFiles;   
    @FXML
    private Button cmdSend;
    @FXML
    private Button cmdCloseWindow;
    @FXML
    private Button cmdSet;
    @FXML
    private Button cmdSetAll;
    @FXML
    private TextField txTo;
    @FXML
    private TextField txSubject;
    @FXML
    private TextArea txMessage;
    @FXML
    private TableColumn<Attachments, Integer> colAttachmentsAction;
    @FXML
    private TableColumn<Attachments, String> colAttachmentsPath;
   
    @FXML
    private TableColumn<Attachments, Integer> colGDriveAction;
    @FXML
    private TableColumn<Attachments, String> colGDriveDescr;
    @FXML
    private TableColumn<Attachments, String> colGDrivePermission;
    
    /**
     * These are set by the opener before initMe; lessonId is passed back to the parent on close,
     * and customer supplies the default recipients.
     */
    public Integer lessonId;
    public FXMLMainController parentController;
    public Customer customer;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        System.out.println("initialized email controller");
        
        // Each PropertyValueFactory looks up the named property or getter on Attachments by
        // reflection, so renaming those accessors leaves the matching column empty without any
        // error.
        colAttachmentsAction.setCellValueFactory(
            new PropertyValueFactory<>("button"));
        
        colAttachmentsPath.setCellValueFactory(
                new PropertyValueFactory<>("path"));
        
        colGDriveDescr.setCellValueFactory(
                    new PropertyValueFactory<>("description"));

            colGDriveAction.setCellValueFactory(
                    new PropertyValueFactory<>("button"));
            
            colGDrivePermission.setCellValueFactory(
                     new PropertyValueFactory<>("permissionButton"));
                            
            //Alignment right of path
            colAttachmentsPath.setStyle( "-fx-alignment: CENTER-RIGHT;");
         
    }
    
    /**
     * Needs customer and parentController set first, or it throws NullPointerException. The tables
     * receive the parent's own observable lists, so changes the parent makes to them show here
     * without another call.
     */
    public void initMe(){
        
        txTo.setText(this.customer.getEmailAddresses());
        
        //Email subject
        txSubject.setText(SharedFunctions.settings.getEmailSubject());
        
        //Email message
        txMessage.setText(SharedFunctions.settings.getEmailBodyText());
        
        tvAttachments.setItems(parentController.downloadedLessonMaterials);
        tvGDriveFiles.setItems(parentController.gdriveLessonMaterials);
    }
    
    @FXML
    private void fCloseMe() {
        // The parent reloads before the window closes, so it reflects materials changed while this
        // window was open.
        parentController.qryLessonsMaterials(this.lessonId);
        Stage stage;
        stage = (Stage) cmdCloseWindow.getScene().getWindow();
        stage.close();
    }
    
    public void runQuery(String sql) {
        try {
            // Failures are printed and shown in an alert but not rethrown, so callers cannot tell
            // whether the update ran.
            DBUtil.dbExecuteUpdate(sql);
        } catch (SQLException | ClassNotFoundException e) {
            System.out.println(e);
            SharedFunctions.alertMe(e.toString());
        }
    }
    
    @FXML
    private void browseForFile() {

        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Open Resource File");
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("All Files", "*.*"));
        fileChooser.showOpenDialog(cmdCloseWindow.getScene().getWindow());
    }

    private void getCustomerDefaultRecipients(Integer customer_id) {
        ResultSet rs;
        String email_addresses = "";
        try {
            // Only the first row is read; if the id matches none, next() returns false, getString
            // throws SQLException, and the alert path runs with txTo unchanged.
            rs = DBUtil.dbExecuteQuery("select * from tblCustomers where id="
                    + customer_id);
            rs.next();
            email_addresses = rs.getString("email_addresses");
            txTo.setText(email_addresses);
            rs.close();

        } catch (SQLException | ClassNotFoundException e) {
            System.out.println(e);
            SharedFunctions.alertMe(e.toString());
        }
    
    }
    
    @FXML
    private void buttonSetAll_click() {

        try {
            // Build a new authorized API client service.
            Drive drive = DriveFiles.getDriveService();
            pbStatus.setVisible(true);
            Task<Void> task = new Task<Void>() {
                @Override
                protected Void call() throws InterruptedException {
                    
                    try {
                        Integer counter = 0;
                        // Append the shareable link of each Drive file to the message
                        for (Attachments c : parentController.gdriveLessonMaterials) {
                             // Progress runs from 1/n up to n/n before each lookup; with three
                             // files the bar shows 1/3, 2/3 and then full.
                             updateProgress(++counter, parentController.gdriveLessonMaterials.size());
                                // Stored Drive paths start with the seven-character prefix
                                // "gdrive:" written by FXMLWinController.saveMaterial, so
                                // substring(7) leaves the bare file id ("gdrive:abc" gives "abc");
                                // only the webViewLink field is requested.
                                File file = drive.files().get(
                                        c.getPath().
                                                substring(7)).
                                        setFields("webViewLink").
                                        execute();
                                String shareableLink = file.getWebViewLink();
                                // The message is a control, so the link is appended on the FX thread.
                                Platform.runLater(() -> setWebLink(shareableLink));
                        }
                    } catch (IOException e) {
                        // An IOException ends the loop at the failing file. Links already appended
                        // stay, and because call still returns normally, onSucceeded hides the
                        // bar.
                        System.out.println(e);
                        Platform.runLater(() -> SharedFunctions.alertMe(e.toString()));
                    }
                    return null;
                }
            };
            task.setOnSucceeded((WorkerStateEvent t) -> {
                pbStatus.progressProperty().unbind();
                pbStatus.setVisible(false);
            });
            // The bar is bound before the thread starts, so no progress update is missed;
            // onSucceeded unbinds it again.
            pbStatus.progressProperty().bind(task.progressProperty());

            Thread t2 = new Thread(task);
            t2.setName("Task Time Updater");
            // The thread is a daemon, so an unfinished lookup does not keep the JVM running after
            // the application exits.
            t2.setDaemon(true);
            t2.start();

        } catch (IOException e) {
            System.out.println(e);
            pbStatus.setVisible(false);
            SharedFunctions.alertMe(e.toString());
        }
    }
    
    @FXML
    private void buttonSend_click(){
        // Recipients are the raw text of txTo as typed, and attachments come from the parent's
        // downloaded list, not from the Drive list.
        Email.createEmailSSL(
                txTo.getText(),
                txSubject.getText(),
                txMessage.getText(),
                parentController.downloadedLessonMaterials);
        SharedFunctions.alertInfo("Email has been sent.");
    }
    
    public void setWebLink(String webLink) {
        // Each call adds getNewLines(2) and then the link at the end of the current text, so
        // repeated calls stack the links one per block.
        txMessage.appendText(SharedFunctions.getNewLines(2) +webLink);
    }

}
