/*
 * Shows a modal progress dialog while a SwingWorker downloads an installer from a URL to a local
 * path and then runs it through the Windows command shell. The constructor builds the panel and
 * its application-modal dialog, and start launches the worker and then shows the dialog. The
 * worker fills the shared progress bar as it copies and hides the dialog while the installer runs.
 * After the process exits, it sets EtugramContext.isInstallProcessCompleted and disposes the
 * dialog.
 */
package tr.lormelix.smartcard;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.TrayIcon;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;

import tr.lormelix.enums.LogType;
import tr.lormelix.utils.BaseUtil;

public class JPanelInstall extends JPanel {

	public JProgressBar jProgressBarActive;
	private JDialog m_jDialog = null;
	public JLabel jLabProgressBar;

	/**
	 * @param frame              This application's main frame
	 * @param progressBarMaxValue Maximum value of the progress bar
	 * @param width              Maximum width of this dialog
	 * @param height             Maximum height of this dialog
	 */

	public JPanelInstall(JFrame frame, int progressBarMaxValue, int width, int height) {

		setLayout(null);

		jProgressBarActive = new JProgressBar();
		jProgressBarActive.setBounds(10, 50, 325, 37);
		add(jProgressBarActive);

		jLabProgressBar = new JLabel("E imza sürücüsü indiriliyor. Lütfen bekleyiniz...");
		jLabProgressBar.setBounds(50, 22, 250, 14);
		add(jLabProgressBar);

		jProgressBarActive.setMaximum(progressBarMaxValue);
		// The dialog is modal, so setVisible(true) in start blocks the calling thread until the
		// worker hides or disposes it.
		m_jDialog = new JDialog(frame, true);
		m_jDialog.setModal(true);
		m_jDialog.setAlwaysOnTop(true);
		m_jDialog.setSize(361, 150);

		m_jDialog.setContentPane(this);
		m_jDialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		// Closing the window does nothing by itself; the listener below asks for confirmation and
		// disposes only on YES, so answering NO keeps the dialog open while the worker continues.
		m_jDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		m_jDialog.setMaximumSize(new Dimension(width, height));
		m_jDialog.setLocationRelativeTo(null);
		m_jDialog.setTitle("Örnek Yazılım Şirketi");
		m_jDialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				int confirmed = JOptionPane.showConfirmDialog(m_jDialog,
						"Bilgisayarınıza Kurulumlarınız Eksik. Bu şekilde İşlemlerinize Devam Edemezsiniz",
						"Kullanıcı Çıkış Onaylama", JOptionPane.YES_NO_OPTION);

				if (confirmed == JOptionPane.YES_OPTION) {
					exit(m_jDialog);
				}
			}

			private void exit(JDialog m_jDialog) {
				BaseUtil.printLog(LogType.INFO, "Confirm Certificate window  closed by User");
				m_jDialog.dispose();
			}
		});
	}

	/**
	 * Increases the value of the given progress bar by the given amount.
	 * 
	 * @param value
	 * @param jProgressBarActive
	 */
	public void incBarValue(int value, JProgressBar jProgressBarActive) {

		// Adds to the bar's current value; the download calls it with 1 per chunk read, so a
		// maximum of 10240 fills roughly in step with a 10 MB file.
		jProgressBarActive.setValue(jProgressBarActive.getValue() + value);
	}

	/**
	 * 
	 * @param downloadURL      The location where driver is located
	 * @param downloadFilePath The destination where file would be writen to.
	 */
	private void downloadAndExecute(final String downloadURL, final String downloadFilePath) {

		SwingWorker<Object, Object> worker = new SwingWorker<Object, Object>() {

			@Override
			protected Boolean doInBackground() throws Exception {
				try {

					File downloadFile = new File(downloadFilePath);
					if (downloadFile.exists()) {

						// an existing file under 9 MB is treated as incomplete and fetched again
						long mbSize = downloadFile.length() / (1024 * 1024);
						// Integer division rounds down, so an 8.9 MB file gives 8 and is deleted
						// and fetched again, while a 9.1 MB file gives 9 and is reused without a
						// download.
						if (mbSize < 9) {
							downloadFile.delete();
							BaseUtil.printLog(LogType.INFO, downloadFile.getPath() + " deleted.");
						}
					}

					if (!downloadFile.exists()) {
						jProgressBarActive.setStringPainted(true);
						jProgressBarActive.setVisible(true);
						jLabProgressBar.setVisible(true);

						BufferedInputStream in = null;
						FileOutputStream fout = null;
						try {

							// Opens the URL with up to 15 attempts, sleeping one second after each
							// failure, so an unreachable URL costs about 15 seconds before in
							// stays null and the IOException below is thrown.
							for (int i = 0; i < 15; i++) {
								try {
									in = new BufferedInputStream(new URL(downloadURL).openStream());
									break;
								} catch (IOException ex) {
									BaseUtil.printLog(LogType.ERROR, " data can not be read from  " + downloadURL
									+ " caused by :" + ex.getMessage());
									Thread.sleep(1000);
								}
							}
							if (in == null)
								throw new IOException(downloadURL + " can't be opened");
							fout = new FileOutputStream(downloadFilePath);

							final byte data[] = new byte[1024];
							int count;
							while ((count = in.read(data, 0, 1024)) != -1) {
								incBarValue(1, jProgressBarActive);
								fout.write(data, 0, count);
							}
						} finally {
							if (in != null)
								in.close();
							if (fout != null)
								fout.close();
						}
						jProgressBarActive.setValue(jProgressBarActive.getMaximum());
					}

					String komut = "cmd.exe /C ";
					// A URL containing AKIS runs the file through msiexec as a Windows Installer
					// package; any other file is started directly through cmd.exe /C.
					if (downloadURL.contains("AKIS")) {
						komut = "cmd /c msiexec /i" + downloadFilePath;
					} else {
						komut += downloadFilePath;
					}

					// Hiding the modal dialog lets the blocked setVisible(true) in start return
					// while the installer is still running.
					m_jDialog.setVisible(false);
					Process p = Runtime.getRuntime().exec(komut);

					p.waitFor();
					EtugramContext.isInstallProcessCompleted = true;
						m_jDialog.dispose();

					return true;
				} catch (Exception ex) {
					BaseUtil.printLog(LogType.ERROR, "SampleID can't be downloaded caused by : " + ex.getMessage());
					BaseUtil.showMessage(TrayIcon.MessageType.ERROR,
							"Kurulum Dosyası İndirilmesi Sırasında bir problem oluştu!", m_jDialog);
					return false;
				}
			}

		};
		worker.execute();
	}

	
	/**
	 * Starts downloading and running the installer, then shows the progress dialog.
	 * @param downloadURL given URL
	 * @param downloadFilePath destination path of the downloaded file
	 */
	
	public void start(String downloadURL, String downloadFilePath) {
		// The worker starts before the modal dialog is shown, because setVisible(true) blocks this
		// thread and the download would otherwise not begin until the dialog closed.
		downloadAndExecute(downloadURL, downloadFilePath);
		m_jDialog.setVisible(true);
	}
}
