/*
 * Drives a JavaFX screen that takes an operator through a smart card's lifecycle: wait for the
 * card, log in against the CLM service, then wipe the card or initialize it. A background thread
 * polls until the PKCS#11 module is ready, then hands off to detectCard on the FX thread, which
 * reveals the login pane. A successful login stores the bearer token in cmService and
 * EtugramContext and reveals the card operations pane. Wipe and initialize each run on their own
 * worker thread. They use the PKCS#11 session in EtugramContext for the card and cmService for the
 * CLM, and post every UI change back through Platform.runLater.
 */
package tr.lormelix.controller;

import java.security.SecureRandom;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import tr.lormelix.clm.CMService;
import tr.lormelix.clm.request.CardRequest;
import tr.lormelix.clm.request.LoginRequestDTO;
import tr.lormelix.clm.response.CLMResponse;
import tr.lormelix.clm.response.Result;
import tr.lormelix.enums.LogType;
import tr.lormelix.iaik.GenerateKeyPair;
import tr.lormelix.smartcard.CheckCardStatus;
import tr.lormelix.smartcard.EtugramCardException;
import tr.lormelix.smartcard.EtugramContext;
import tr.lormelix.smartcard.akis.CardKeyPairGeneration;
import tr.lormelix.utils.BaseUtil;
import tr.lormelix.utils.SecurityUtil;

public class CardInitializationController {
    @FXML
    private TextField txtOpLogin;
    @FXML
    private PasswordField txtOpPassword;
    @FXML
    private Button btnOpLogin;
    @FXML
    private Label lblCardStatus;
    @FXML
    private Label lblCardModel;
    @FXML
    private Button btnCardWipe;

    /**
     * All CLM calls on this screen go through this one instance, and operatorLogin sets its bearer
     * token.
     */
    CMService cmService = new CMService();
    @FXML
    private Button btnCardInit;
    @FXML
    private ProgressIndicator spinnerCardStatus;
    @FXML
    private ProgressIndicator spinnerProgress;
    @FXML
    private AnchorPane paneStart;
    @FXML
    private AnchorPane paneOpLogin;
    @FXML
    private AnchorPane paneCardOp;
    /**
     * Holds the last CLM result. Login writes it on the FX thread, and wipe and initialize write
     * it on worker threads, so it holds whichever finished last.
     */
    Result result = null;
    /**
     * Used only by the detection thread to retry PKCS#11 setup.
     */
    CheckCardStatus cardStatus = new CheckCardStatus();
    /**
     * Set by initializeCard to the card-type default PUK. It is both the old PUK passed to
     * changePuk and the value handed to registerCodes.
     */
    private String defaultPUK = null;

    public void initialize() {

        lblCardStatus.setVisible(false);
        lblCardModel.setVisible(false);

        // Wait for the card to be detected
        simulateCardDetection();
        btnOpLogin.setOnAction(event -> operatorLogin());
        btnCardWipe.setOnAction(event -> wipeOutCard());
        btnCardInit.setOnAction(event -> initializeCard());
    }

    /**
     * Polls once a second on a separate thread until EtugramContext reports the PKCS#11 module
     * initialized, so the FX thread never blocks on the card. A card type of -1 after that leaves
     * the screen as it is. A card error or an interrupt is logged and ends polling, with no retry.
     */
    private void simulateCardDetection() {
        new Thread(() -> {
            try {

                // Loop until PKCS11 is initialized
                while (!EtugramContext.isPkcs11ModuleInitialized()) {

                    cardStatus.checkCardStatus(); // Attempt to initialize the PKCS#11 module

                    Thread.sleep(1000); // Wait for 1 second before checking again

                }
                // Card is detected
                if (EtugramContext.getCardType() != -1) {
                    // Update UI on the main JavaFX thread
                    Platform.runLater(this::detectCard);
                }
            } catch (EtugramCardException | InterruptedException e) {
                BaseUtil.printLog(LogType.ERROR, e.getMessage());
            }
        }).start();
    }

    /**
     * Reached through runLater from the detection thread. Swaps the start pane for the login pane
     * and shows the model read from EtugramContext.
     */
    @FXML
    public void detectCard() {
        spinnerCardStatus.setVisible(false);
        paneStart.setVisible(false);
        paneOpLogin.setVisible(true);
        lblCardStatus.setVisible(true);
        lblCardStatus.setText("Connected");
        lblCardStatus.setStyle("-fx-text-fill: green;");
        lblCardModel.setText(EtugramContext.getHardTokenModel());
        lblCardModel.setVisible(true);
    }

    /**
     * Runs on the FX thread as the button handler, so the login POST holds the UI until the CLM
     * answers. A non-empty token counts as success, and a null or empty one shows the server's
     * error text. A response with no result throws on getToken and lands in the catch, which shows
     * a generic message.
     */
    private void operatorLogin() {
        LoginRequestDTO loginRequestDTO = new LoginRequestDTO();
        loginRequestDTO.setLogin(txtOpLogin.getText());  // Login field
        loginRequestDTO.setPassword(txtOpPassword.getText());  // Password field

        try {
            CLMResponse response = (CLMResponse) cmService.fetchDataFromApi("/op/login", "POST",loginRequestDTO);
            result = response.getResult();
            // Login successful, store the token
            if (result.getToken() != null && !result.getToken().isEmpty()) {
                // The token goes both to cmService for the later CLM calls and into EtugramContext
                // as the app token.
                cmService.setBearerToken(result.getToken());
                EtugramContext.setAppToken(result.getToken());
                paneOpLogin.setVisible(false);
                paneCardOp.setVisible(true);
            } else {
                showError(result.getError());
            }
        }
        catch (Exception ex) {
            BaseUtil.printLog(LogType.ERROR, ex.getMessage());
            showError("İç Sunucu Hatası");
        }
    }

    /**
     * Steps, in order: ask for the current PIN, log in, delete certificates, private keys and
     * public keys, log out, tell the CLM to unregister the serial, then ask the CLM for the stored
     * PUK. Only when a PUK comes back are the PIN and PUK reset to the card-type defaults, because
     * changePuk is given that stored PUK as the old value.
     */
    private void wipeOutCard() {
        // Create a new thread to execute the method
        new Thread(() -> {
            // Carries the PIN from the FX thread to this worker. The latch's countDown and await
            // also make the write visible here.
            AtomicReference<String> cardPin = new AtomicReference<>();
            try {

                if (EtugramContext.getCardType() == 1) {
                    BaseUtil.printLog(LogType.INFO, "AKIS card is connected");
                } else if (EtugramContext.getCardType() == 0) {
                    BaseUtil.printLog(LogType.INFO, "SafeSign card is connected");
                }

                // Show PIN dialog on JavaFX UI thread
                CountDownLatch latch = new CountDownLatch(1);
                // The dialog is built and shown on the FX thread while this worker waits on the
                // latch, so the card is not touched before the user answers.
                Platform.runLater(() -> {
                    cardPin.set(showPINDialog());  // This will be executed on JavaFX thread
                    latch.countDown();         // Unblock the waiting background thread
                });
                latch.await();
                // Dialog was cancelled
                if (cardPin.get() == null) {
                    // Returning here still runs the finally block, which hides a spinner that was
                    // never shown.
                    return;
                }
                // Clear any existing certificates, keys, and other data from the card
                Platform.runLater(() -> spinnerProgress.setVisible(true));
                // The dialog PIN is taken as the card's current one. If this login throws, the
                // catch shows the error before anything is deleted.
                SecurityUtil.loginSession(EtugramContext.getPkcs11Session(), cardPin.get().toCharArray(), true);
                BaseUtil.printLog(LogType.INFO, "Clearing card certificates");
                SecurityUtil.clearsX509Certs(EtugramContext.getPkcs11Session());
                BaseUtil.printLog(LogType.INFO, "Clearing card private keys");
                SecurityUtil.clearsX509PrivateKey(EtugramContext.getPkcs11Session());
                BaseUtil.printLog(LogType.INFO, "Clearing card public keys");
                SecurityUtil.clearsX509PublicKey(EtugramContext.getPkcs11Session());
                // The session is logged out before the CLM calls, so the reset below needs the
                // isLogged check to log in again.
                SecurityUtil.logoutSession(EtugramContext.getPkcs11Session());
                CardRequest cardRequest = new CardRequest();
                // Trimmed the same way as the registration request, so the CLM sees the same
                // serial string.
                cardRequest.setHardTokenSN(EtugramContext.getHardTokenSN().trim());
                BaseUtil.printLog(LogType.INFO, "Sending request to CLM to unregister the card");
                CLMResponse response = (CLMResponse) cmService.fetchDataFromApi("/wipeoutcard", "POST", cardRequest);
                result = response.getResult();
                // The wipe result code is only logged. The registration check runs whatever its
                // value.
                BaseUtil.printLog(LogType.INFO, "Result code: " + result.getResultCode());
                // Set default PIN and PUK
                BaseUtil.printLog(LogType.INFO, "Sending request to CLM to check card registration");
                response = (CLMResponse) cmService.fetchDataFromApi("/check_registercard", "POST", cardRequest);
                result = response.getResult();
                // A null or empty PUK skips the reset, leaving the PIN the user typed on the card.
                if (result.getPuk() != null && !result.getPuk().isEmpty()) {
                    if (!EtugramContext.isLogged()) {
                        SecurityUtil.loginSession(EtugramContext.getPkcs11Session(), cardPin.get().toCharArray(), true);
                    }
                    String defaultPin;
                    String defaultPuk;
                    // Type 0 (logged above as SafeSign) gets 99999 for both, and any other type
                    // gets 12345. These are the same values initializeCard starts from, so a reset
                    // card can go straight back through initialization.
                    if (EtugramContext.getCardType() == 0) {
                        defaultPin = "99999";
                        defaultPuk = "99999";
                    } else {
                        defaultPin = "12345";
                        defaultPuk = "12345";
                    }
                    // Set default PIN and PUK
                    SecurityUtil.changePIN(cardPin.get(), defaultPin, EtugramContext.getPkcs11Session());
                    // If a fresh login with the new default PIN fails, it is logged as an already
                    // open session and the PUK change still runs.
                    try {
                        BaseUtil.printLog(LogType.INFO, "Login using default PIN");
                        SecurityUtil.loginSession(EtugramContext.getPkcs11Session(), defaultPin.toCharArray(), true);
                    } catch (Exception ex) {
                        BaseUtil.printLog(LogType.INFO, "User is already logged in");
                    }
                    // The CLM's stored PUK is the old value and the card-type default is the new
                    // one.
                    SecurityUtil.changePuk(result.getPuk(), defaultPuk);
                    BaseUtil.printLog(LogType.INFO, "New PUK has been set to default");
                }

            } catch (Exception ex) {
                // Any failure skips all later steps. The message goes through runLater because
                // this is the worker thread.
                BaseUtil.printLog(LogType.ERROR, ex.getMessage());
                Platform.runLater(() -> showError(ex.getMessage()));
            } finally {
                Platform.runLater(() -> spinnerProgress.setVisible(false));
            }
        }).start();
    }

    /**
     * Order: pick defaults by card type, generate a key pair, collect card and reader details,
     * change the PIN to a random four-digit value, change the PUK to a random six-digit value,
     * then register both with the CLM. Type 0 uses GenerateKeyPair with the PKCS#11 library, and
     * other types use CardKeyPairGeneration. It starts from the default PIN, so it expects a card
     * holding the defaults.
     */
    private void initializeCard() {
        // Create a new thread to execute the method
        new Thread(() -> {
            try {
                String cardPin;
                // Same type split and values as the wipe reset. defaultPUK is a field, so the
                // later changePuk and registerCodes calls both read it.
                if (EtugramContext.getCardType() == 0) {
                    cardPin = "99999";
                    defaultPUK = "99999";
                } else {
                    cardPin = "12345";
                    defaultPUK = "12345";
                }
                Platform.runLater(() -> spinnerProgress.setVisible(true));

                // Generate key pair based on card type
                if (EtugramContext.getCardType() == 0) {
                    BaseUtil.printLog(LogType.INFO, "Initializing SafeSign Card");
                    GenerateKeyPair generateKeyPair = new GenerateKeyPair();
                    generateKeyPair.generateKeyPair(EtugramContext.getPkcs11Lib(), cardPin,"RSA2048Public", "RSA2048Private");
                } else {
                    BaseUtil.printLog(LogType.INFO, "Initializing AKIS Card");
                    CardKeyPairGeneration cardKeyPairGeneration = new CardKeyPairGeneration();
                    cardKeyPairGeneration.generateKeyPair(cardPin);
                }

                // Prepare CardRequest and fill it with card information
                CardRequest cardRequest = new CardRequest();
                cardRequest.setHardTokenSN(EtugramContext.getHardTokenSN().trim());
                cardRequest.setCardBrand(EtugramContext.getCardTypeName());
                cardRequest.setCardVersion(EtugramContext.getHardTokenModel().trim());
                // Brand is the terminal name up to the first space, and the version (below) is
                // everything after it: "Alpha Reader 3" gives "Alpha" and "Reader 3". With no
                // space, indexOf gives -1 and substring(0), so both are the whole name.
                cardRequest.setReaderBrand(EtugramContext.getTerminalName().split(" ")[0]);



                // Generate random PIN and PUK
                SecureRandom random = new SecureRandom();

                // nextInt(9000) yields 0 to 8999, so the PIN is 1000 to 9999, always four digits
                // and never starting with 0.
                int randomNumber = random.nextInt(9000) + 1000;

                BaseUtil.printLog(LogType.INFO, "Random number generated for transaction");

                String newPIN = String.valueOf(randomNumber);
                // Logs in with the default PIN only when EtugramContext reports no session login.
                if (!EtugramContext.isLogged()) {
                    SecurityUtil.loginSession(EtugramContext.getPkcs11Session(), cardPin.toCharArray(), true);
                }
                SecurityUtil.changePIN(cardPin, newPIN, EtugramContext.getPkcs11Session());
                // The new PIN goes into cardRequest right after the change, so registration sends
                // what was just set.
                cardRequest.setPin(newPIN);
                BaseUtil.printLog(LogType.INFO, "Changing default PUK");
                // Same scheme at six digits: 0 to 899999 plus 100000 gives 100000 to 999999.
                randomNumber = random.nextInt(900000) + 100000;
                BaseUtil.printLog(LogType.INFO, "Random number generated for next transaction");

                String newPUK = String.valueOf(randomNumber);
                // A failed re-login with the new PIN is treated as an open session and only
                // logged.
                try {
                    BaseUtil.printLog(LogType.INFO, "Login using new defined PIN");
                    SecurityUtil.loginSession(EtugramContext.getPkcs11Session(), newPIN.toCharArray(), true);
                } catch (Exception ex) {
                    BaseUtil.printLog(LogType.INFO, "User is already logged in");
                }
                // Unlike changePIN, this call is given no session; the old PUK is the card-type
                // default chosen above.
                SecurityUtil.changePuk(defaultPUK, newPUK);
                BaseUtil.printLog(LogType.INFO, "New PUK has been defined");

                cardRequest.setPuk(newPUK);
                BaseUtil.printLog(LogType.INFO, "PIN and PUK has been changed");



                // Set other card details
                cardRequest.setReaderVersion(EtugramContext.getTerminalName().substring(EtugramContext.getTerminalName().indexOf(' ') + 1));
                // Send the CardRequest to the CLM service via POST to register the card
                BaseUtil.printLog(LogType.INFO, "Sending request to CLM to register the card");


                // The new PIN and PUK are not shown on screen. cardRequest carries them to the CLM
                // here; if it does not take them, the card gets the defaults back.
                result = SecurityUtil.registerCodes(() -> (CLMResponse) cmService.fetchDataFromApi("/registercard", "POST", cardRequest),
                        newPIN, cardPin, newPUK, defaultPUK);
                // Only the result code is logged. Nothing about registration is shown to the user
                // here.
                BaseUtil.printLog(LogType.INFO, "Result code: " + result.getResultCode());
            } catch (Exception ex) {
                BaseUtil.printLog(LogType.ERROR, ex.getMessage());
                // Errors from any step, key generation included, are shown on the FX thread.
                Platform.runLater(() -> showError(ex.getMessage()));
            } finally {
                Platform.runLater(() -> spinnerProgress.setVisible(false));
            }
        }).start();
    }
    /** Must run on the FX thread; the alert does not wait to be closed. */
    private void showError(String message) {
        // Each call opens a separate alert window, so repeated errors stack up.
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle("ExampleSign");
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.show();
    }

    /**
     * Called on the FX thread from wipeOutCard. Returns the digits typed when OK is pressed and
     * null on Cancel. The window's close button is blocked, so these two buttons are the only
     * exits.
     */
    private String showPINDialog() {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("PIN'inizi girin");
        dialog.setHeaderText(null);

        // Remove the default button types
        dialog.getDialogPane().getButtonTypes().clear();
        // Create UI
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(5);
        grid.setPadding(new Insets(10, 10, 10, 10));

        Label errorLabel = new Label("Güvenlik kodu hatalı!");
        errorLabel.setStyle("-fx-text-fill: red;");
        errorLabel.setVisible(false);
        PasswordField pinField = new PasswordField();
        pinField.setPromptText("Kodunuzu girin");
        pinField.setPrefWidth(150);  // Set a fixed width for the PIN field
        // Add a TextFormatter to allow only numeric input
        pinField.setTextFormatter(new TextFormatter<>(change -> {
            // The check runs on the whole text after the edit, so pasting "12a" is refused in
            // full. The empty string matches \d*, which is why OK needs its own empty check.
            return change.getControlNewText().matches("\\d*") ? change : null;
        }));
        grid.add(errorLabel, 1, 0);
        grid.add(new Label("Güvenlik kodu :"), 0, 1);
        grid.add(pinField, 1, 1);

        // Create OK and Cancel buttons
        Button btnCancel = new Button("İptal");
        Button btnOk = new Button("Tamam");
        btnOk.setDisable(true);  // Initially disabled
        HBox buttonBox = new HBox(10, btnCancel, btnOk);
        buttonBox.setAlignment(Pos.CENTER_RIGHT);
        grid.add(buttonBox, 1, 2);

        // Disable OK button if PIN is empty
        pinField.textProperty().addListener((obs, oldVal, newVal) -> {
            // The formatter admits digits only, so trim never changes the text here and empty is
            // the only case that disables OK.
            btnOk.setDisable(newVal.trim().isEmpty());  // Disable "OK" if input is empty
            if (!newVal.trim().isEmpty()) {
                pinField.setStyle("");
                errorLabel.setVisible(false);
            }
        });

        dialog.getDialogPane().setContent(grid);
        dialog.getDialogPane().setPrefWidth(350);  // Set the dialog width
        // Ignore close requests from the window's close button
        Platform.runLater(() -> {
            // Deferred with runLater so the window is looked up once showAndWait has put it on
            // screen. Consuming the close request stops the dialog closing without a choice.
            Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
            stage.setOnCloseRequest(event -> event.consume());  // Prevent closing
        });

        // Convert result to PIN string
        String[] userInput = new String[1];  // Use an array to hold the result

        // Handle button actions
        btnOk.setOnAction(event -> {
            // A one-element array lets the lambda store the text, since locals captured by lambdas
            // must be effectively final.
            userInput[0] = pinField.getText();
            // setResult before close gives showAndWait its value, because the dialog has no button
            // types to produce one.
            dialog.setResult(ButtonType.OK); // Close the dialog manually
            dialog.close();
        });

        btnCancel.setOnAction(event -> {
            dialog.setResult(ButtonType.CANCEL);
            dialog.close();
        });

        // Show dialog and wait for user input
        Optional<ButtonType> result = dialog.showAndWait();

        // The identity check holds because the OK handler sets the shared ButtonType.OK constant
        // directly.
        return result.isPresent() && result.get() == ButtonType.OK ? userInput[0] : null;
    }

}
