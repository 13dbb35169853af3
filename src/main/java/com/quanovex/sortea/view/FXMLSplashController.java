/*
 * Controller for a splash view holding an anchor pane and an image. Both initialization and the
 * close handler have empty bodies, so the view shows only what its FXML defines.
 */
package com.quanovex.sortea.view;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;

public class FXMLSplashController implements Initializable {

    @FXML
    private AnchorPane apMain;
    @FXML
    private ImageView ivMain;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }
    
    @FXML
    private void closeMe() {
    }
    
}
