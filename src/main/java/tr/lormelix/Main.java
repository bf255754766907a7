/*
 * Loads one of two FXML windows, chosen by whether the raw launch arguments contain "init", into a
 * single stage. Each window gets its own close handler. The operator window's handler ends the
 * process at once. The other window's handler reads the static
 * CardManagementController.appCanClose flag on every request and logs the controller out before
 * exiting.
 */
package tr.lormelix;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

import tr.lormelix.controller.CardManagementController;

public class Main extends Application {

    @Override
    public void start(Stage stage) throws Exception {
        // "init" opens the operator's window, otherwise the card holder's window
        boolean init = getParameters() != null && getParameters().getRaw().contains("init");
        FXMLLoader loader = new FXMLLoader(getClass().getResource(init ? "/fxml/CardInitialization.fxml" : "/fxml/CardManagement.fxml"));
        Parent root = loader.load();
        stage.setTitle("ExampleSign");
        stage.setScene(new Scene(root));
        if (init) {
            stage.setOnCloseRequest(event -> System.exit(0));
        } else {
            // The controller exists only after loader.load() has run, so it is fetched here for
            // the close handler to capture.
            CardManagementController controller = loader.getController();
            stage.setOnCloseRequest(event -> {
                // Closing is refused while a certificate is being issued
                if (!CardManagementController.appCanClose) {
                    event.consume();
                    return;
                }
                // Logout must come before System.exit, because nothing after exit runs.
                controller.logout();
                System.exit(0);
            });
        }
        stage.show();
    }

    public static void main(String[] args) {
        launch(args);
    }
}
