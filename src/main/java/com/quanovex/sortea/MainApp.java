/*
 * Starts the desktop application. The primary stage becomes a borderless, transparent splash
 * window. Missing database columns are then added. A one-second timeline then opens the main
 * window in a new stage and hides the splash. Everything runs on the JavaFX application thread, so
 * the schema check finishes before the timer starts counting.
 */
package com.quanovex.sortea;

import java.io.IOException;
import java.sql.SQLException;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import util.DBUtil;

public class MainApp extends Application {

      @Override
    public void start(Stage stage) throws Exception {
        
        showSplash(stage);
        
        // Runs synchronously while the splash is showing, so slow database work delays the main
        // window by that much on top of the one-second wait.
        checkNewlyAddedDatabaseObject();
        
        // after one second open the main window and hide the splash
        Timeline timeline=new Timeline(new KeyFrame(Duration.seconds(1), e->{
        // If loading the main view throws, the hide call below is skipped and the splash stays
        // open, but "splash closed" is still printed.
        try {
                showMain();
                stage.hide();
        } catch (Exception e1) {
                e1.printStackTrace();
        }
        System.out.println("splash closed");
        }));
        timeline.play();
        }

    public static void main(String[] args) {
        launch(args);
    }
    
    private void showMain() throws Exception{
        Parent root = FXMLLoader.load(MainApp.class.getResource("view/FXMLMain.fxml"));
        Stage stage=new Stage();
        stage.getIcons().add(new Image("/assets/icons/sortea_logo_s.png"));
        stage.setTitle("Sortea");
        Scene scene = new Scene(root);
        stage.setScene(scene);
        stage.show();
    }

    private void showSplash(Stage stage) {
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("view/FXMLSplash.fxml"));
            Parent root = fxmlLoader.load();
            
            stage.getIcons().add(new Image("/assets/icons/sortea_logo_s.png"));
            
            // JavaFX rejects style changes once a stage has been shown, so this must come before
            // show; start passes in a stage that has not been shown yet.
            stage.initStyle(StageStyle.TRANSPARENT);
            Scene scene = new Scene(root);
            // A null scene fill plus a transparent root background leaves visible only what the
            // FXML itself paints.
            scene.setFill(null);
            scene.getRoot().setStyle("-fx-background-color: transparent;");
            stage.setResizable(false);
            stage.setTitle("");
            stage.setScene( scene);
            stage.show();
        } catch (IOException e) {
            System.out.println(e);
        }
    }
    
    private void checkNewlyAddedDatabaseObject()
    {
        // Both column checks and their ALTER statements share one try block, so an exception on
        // the first table skips the second table entirely.
        try {
            Boolean res;
            
            res = DBUtil.checkDatabaseObject("column", "TBLCUSTOMERS","WORKBOOKS");
            if (!res) {
                DBUtil.dbExecuteUpdate("alter table tblcustomers add column workbooks varchar(250)"); 
            }
            
            res = DBUtil.checkDatabaseObject("column", "TBLLESSONS","WORKBOOKS");
            if (!res) {
                DBUtil.dbExecuteUpdate("alter table tbllessons add column workbooks varchar(250)"); 
            }
            System.out.println("dtb object: " + res);
        } catch (SQLException | ClassNotFoundException e) {
            System.out.println(e);
        }
    }
    
}
