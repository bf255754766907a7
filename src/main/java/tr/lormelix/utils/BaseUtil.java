package tr.lormelix.utils;

import java.awt.Component;
import java.awt.TrayIcon;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.time.LocalDateTime;
import java.util.Base64;
import java.util.Collections;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.swing.JOptionPane;

import tr.lormelix.enums.LogType;
import tr.lormelix.smartcard.EtugramCardException;

/**
 * Static helpers shared by the whole program: logging, hex and Base64 text, distinguished name
 * values, the MAC address and Swing messages.
 */
public class BaseUtil {

    public static void printLog(LogType logType, String message) {
        System.out.println(LocalDateTime.now() + " [" + logType + "] " + message);
    }

    public static String bin2hex(byte[] data) {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    public static String getSerialnumber(String dn) throws InvalidNameException {
        return getValue(dn, "SERIALNUMBER");
    }

    public static String getCN(String dn) throws InvalidNameException {
        return getValue(dn, "CN");
    }

    public static String getO(String dn) throws InvalidNameException {
        return getValue(dn, "O");
    }

    /**
     * Returns null when the name has no O value.
     */
    public static String getOrganizationFromCert(String dn) throws InvalidNameException {
        return getO(dn);
    }

    // The value of the first attribute of that type in a name such as "CN=Ad Soyad, O=Kurum, C=TR"
    private static String getValue(String dn, String type) throws InvalidNameException {
        for (Rdn rdn : new LdapName(dn).getRdns()) {
            if (rdn.getType().equalsIgnoreCase(type)) {
                return rdn.getValue().toString();
            }
        }
        return null;
    }

    /**
     * The first hardware address of a network interface as hex, or "" when no interface has one.
     */
    public static String getMacAddress() throws EtugramCardException {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] address = networkInterface.getHardwareAddress();
                if (address != null && address.length > 0) {
                    return bin2hex(address);
                }
            }
            return "";
        } catch (SocketException ex) {
            throw new EtugramCardException(EtugramCardException.CANT_HANDLE_MACADDRESS,
                    "MAC address can't be read caused by : " + ex.getMessage());
        }
    }

    public static void showMessage(TrayIcon.MessageType messageType, String message, Component parent) {
        int type;
        switch (messageType) {
            case ERROR:
                type = JOptionPane.ERROR_MESSAGE;
                break;
            case WARNING:
                type = JOptionPane.WARNING_MESSAGE;
                break;
            case INFO:
                type = JOptionPane.INFORMATION_MESSAGE;
                break;
            default:
                type = JOptionPane.PLAIN_MESSAGE;
        }
        JOptionPane.showMessageDialog(parent, message, "ExampleSign", type);
    }
}
