package tr.lormelix.smartcard.akis;

import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.wrapper.CK_ATTRIBUTE;
import iaik.pkcs.pkcs11.wrapper.CK_SLOT_INFO;
import iaik.pkcs.pkcs11.wrapper.CK_TOKEN_INFO;
import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.File;
import java.io.IOException;

import tr.lormelix.enums.LogType;
import tr.lormelix.smartcard.EtugramContext;
import tr.lormelix.utils.BaseUtil;

/**
 * Contains helper methods to handle the slot related stuff.
 */
public class CPkcs11
{
	
	public static class Templates
	{
		// Prepare template for searching objects on the card.
		public CK_ATTRIBUTE[] tokenTemplate = new CK_ATTRIBUTE[1];
		public CK_ATTRIBUTE[] IDTemplate = new CK_ATTRIBUTE[1];
		public CK_ATTRIBUTE[] labelTemplate = new CK_ATTRIBUTE[1];
		public CK_ATTRIBUTE[] classTemplate = new CK_ATTRIBUTE[1];
		public CK_ATTRIBUTE[] serialTemplate = new CK_ATTRIBUTE[1];

		public Templates()
		{
			// Prepare template for searching objects on the card.
						tokenTemplate[0] = new CK_ATTRIBUTE();
						tokenTemplate[0].type = PKCS11Constants.CKA_TOKEN;
						tokenTemplate[0].pValue = true;

						IDTemplate[0] = new CK_ATTRIBUTE();
						IDTemplate[0].type = PKCS11Constants.CKA_ID;

						labelTemplate[0] = new CK_ATTRIBUTE();
						labelTemplate[0].type = PKCS11Constants.CKA_LABEL;

						classTemplate[0] = new CK_ATTRIBUTE();
						classTemplate[0].type = PKCS11Constants.CKA_CLASS;
						
						serialTemplate[0] = new CK_ATTRIBUTE();
						serialTemplate[0].type = PKCS11Constants.CKA_SERIAL_NUMBER;
		}
	}
	
	public static synchronized PKCS11 getWrapper()
	{
		String OS = System.getProperty("os.name").toLowerCase();
		BaseUtil.printLog(LogType.INFO, "-------- OS: " + OS);
		String p11Path = EtugramContext.getPkcs11Lib();
        File currentDirFile = new File("lib");
        String libDirPath = currentDirFile.getAbsolutePath();
        try {
        	// card type 1: AKIS, 0: SafeSign
        	if (EtugramContext.getCardType() == 1){
        		if (OS.indexOf("win") >= 0) {
            		p11Path = EtugramContext.getPkcs11Lib();
            	} else if (OS.indexOf("mac") >= 0) {
            		p11Path = "/usr/local/lib/libakisp11.dylib";
            	}
        	}
        	else if (EtugramContext.getCardType() == 0){
        		if (OS.indexOf("win") >= 0) {
            		p11Path = EtugramContext.getPkcs11Lib();
            	} else if (OS.indexOf("mac") >= 0) {
            		p11Path = "/usr/local/lib/libaetpkss1.dylib";
            	}
        	}
        	else{
        		p11Path = libDirPath + "/libakisp11.so";
        	}
        } catch (Exception ex) {
          ex.printStackTrace();
        } 
		PKCS11 pkcs11wrapper = null;
		try
		{
			Module pkcs11Module = Module.getInstance(p11Path, "C_GetFunctionList");	
			pkcs11wrapper = pkcs11Module.getPKCS11Module();
		} catch (IOException e)
		{
			throw new IllegalStateException("PKCS#11 library can't be loaded: " + p11Path, e);
		}

		
		return pkcs11wrapper;
	}

	/** 
	 * Gets the list of current slots.
	 * @return The list of slot IDs, each slot has a different ID.
	 * @throws PKCS11Exception In case of communication error.
	 */
	public static long[] getSlotIDs()
		throws PKCS11Exception
	{
		long[] slotIDs = null;
		PKCS11 pkcs11 = getWrapper();
		if(pkcs11 == null)
			return null;
			
		synchronized (CPkcs11.class)
		{
			slotIDs = pkcs11.C_GetSlotList(false);
		}
		
		return slotIDs;
	}
	
	/**
	 * Method returns the token information of the specified slot.
	 * @param slotId The slot ID of the slot.
	 * @return The token information, or null on failure.
	 */
	public static CK_TOKEN_INFO getTokenInfo(long slotId)
	{
		CK_TOKEN_INFO tokenInfo = null;
		PKCS11 pkcs11 = getWrapper();
		try {
			synchronized (CPkcs11.class)
			{
				tokenInfo = pkcs11.C_GetTokenInfo(slotId);
			}
		} catch (PKCS11Exception e) {
			e.printStackTrace();
		}
		
		return tokenInfo;
	}
	
	/**
	 * Method returns the slot information of the specified slot.
	 * @param slotID The slot ID of the slot.
	 * @return The slot information.
	 * @throws PKCS11Exception in case of communication failure.
	 */
	public static CK_SLOT_INFO getSlotInfo(long slotID)
		throws PKCS11Exception
	{
		CK_SLOT_INFO slotInfo = null;
		PKCS11 pkcs11 = getWrapper();
		synchronized (CPkcs11.class)
		{
			slotInfo = pkcs11.C_GetSlotInfo(slotID);
		}
		return slotInfo;
	}
	
	public static boolean cardPresenceStateChanged(CK_SLOT_INFO x, CK_SLOT_INFO y)
	{
		return ( isCardPresent(x) != isCardPresent(y) );
	}
	
	public static boolean isCardPresent(CK_SLOT_INFO slotInfo)
	{
		return (slotInfo.flags & PKCS11Constants.CKF_TOKEN_PRESENT) == PKCS11Constants.CKF_TOKEN_PRESENT;
	}
	
	/** Gets the slot description of the specified slot.
	 * @param  slotInfo The info about the slot.
	 * @return The description string.
	 */
	public static String getSlotDescription(CK_SLOT_INFO slotInfo)
	{
		int i;

		for (i = 0; i < slotInfo.slotDescription.length; i++)
			if (slotInfo.slotDescription[i] == '\0')
				break;

		return (new String(slotInfo.slotDescription, 0, i));
	}
	
	/**
	 * Gets the slot id of the specified reader slot
	 * @param slotDescription Slot/Reader name
	 * @return Slot ID of the specified slot name
	 * @throws PKCS11Exception If slot is not found
	 */
	public static long getSlotID(String slotDescription)
		throws PKCS11Exception
	{
		long[] slotIDs = getSlotIDs();
		for (int i = 0; i < slotIDs.length; i++)
		{
			CK_SLOT_INFO slotInfo = getSlotInfo(slotIDs[i]);
			String strSlotDescription = getSlotDescription(slotInfo);
			if(slotDescription.equals(strSlotDescription))
			{
				return slotIDs[i];
			}
		}
		
		throw new PKCS11Exception(4L);
	}
	
	
}
