/*
 * Splits a raw BLE scan record at the byte marker FF 33 01: bytes from its first occurrence up to
 * the second become the manufacturer data, and bytes from the second to the end become the scan
 * response. The byte after the first marker acts as a version that decides whether a local name is
 * parsed and where a 32-bit reference date sits in the scan response. All parsing happens in the
 * constructor; the getters return the stored results.
 */
package com.allebex.tempo_utility.ble;

import com.allebex.tempo_utility.Log;

import java.io.UnsupportedEncodingException;

public final class ScanRecordParser
{
	private final byte[] manufacturerData;
	private final byte[] scanResponseData;
	private final byte[] deviceNameFromScan = new byte[8];
	private boolean nameFound = false;
	private String name;
	private String referenceDate;
	
	public ScanRecordParser(final byte[] scanRecord) throws UnsupportedEncodingException
	{
		int startingPositionOfAdvertisement = 0, startingPositionOfScanResponse = 0, version_number = 0;
		
		// Find Manufacturer ID.
		for (int lookup_iterator = 0; lookup_iterator <= scanRecord.length; lookup_iterator++)
		{
			if (isManufacturerID(lookup_iterator, scanRecord))
			{
				startingPositionOfAdvertisement = lookup_iterator;
				break;
			}
		}
		// The second manufacturer ID marks the start of the scan response.
		for (int lookup_iterator = startingPositionOfAdvertisement + 1; lookup_iterator <= scanRecord.length; lookup_iterator++)
		{
			if (isManufacturerID(lookup_iterator, scanRecord))
			{
				startingPositionOfScanResponse = lookup_iterator;
				break;
			}
		}
		// Reads the byte right after the first marker; if that lies past the end, the version
		// stays 0 and neither name nor date is parsed.
		if (startingPositionOfAdvertisement < scanRecord.length - 3)
		{
			version_number = scanRecord[startingPositionOfAdvertisement + 3] & 0xFF;
		}

		if(version_number == 0x17 || version_number == 0x16 || version_number == 0x0D || version_number == 0x20 || version_number == 0x2A || version_number == 0x34 || version_number == 0x3E)
		{
			name = parseName(scanRecord);
		}
		// Find location of manufacturer data
		final byte[] manufacturerScanRecord;
		// The second marker is only searched after the first, so the smaller start is 0 when it is
		// missing, giving empty manufacturer data and a scan response equal to the whole record.
		manufacturerScanRecord = new byte[startingPositionOfScanResponse
				- (startingPositionOfAdvertisement > startingPositionOfScanResponse ? startingPositionOfScanResponse
						: startingPositionOfAdvertisement)];

		// Copy manufacturer data from scan record to manufacturer specific
		// data array.
		for (int i = 0; i < manufacturerScanRecord.length; i++)
		{
			manufacturerScanRecord[i] = scanRecord[startingPositionOfAdvertisement + i];
		}
		manufacturerData = manufacturerScanRecord;

		final byte[] scanResponse;
		scanResponse = new byte[scanRecord.length - startingPositionOfScanResponse];
		// Copy scan response data from scan record to scan response
		// data array.
		for (int i = 0; i < scanResponse.length; i++)
		{
			scanResponse[i] = scanRecord[startingPositionOfScanResponse + i];
		}
		scanResponseData = scanResponse;
		// Reference date is a big-endian 32-bit number whose position depends on the version.
		switch (version_number)
		{
		// Cases are decimal: 13, 23 and 32 equal 0x0D, 0x17 and 0x20 above. Example: bytes 24..27
		// = 00 01 00 00 give "65536"; a shorter response leaves the date null.
		case 13:
		case 23:
		case 27:
			if (scanResponseData.length < 28)
			{
				break;
			}
			referenceDate = String.valueOf((scanResponseData[24] & 0xFF) << 24
					| (scanResponseData[25] & 0xFF) << 16
					| (scanResponseData[26] & 0xFF) << 8
					| (scanResponseData[27] & 0xFF));

			Log.d("BMTempHumi", "referenceDateNumber" + referenceDate);
			break;
			
		case 32:
			if (scanResponseData.length < 12)
			{
				break;
			}
			referenceDate = String.valueOf((scanResponseData[8] & 0xFF) << 24
					| (scanResponseData[9] & 0xFF) << 16
					| (scanResponseData[10] & 0xFF) << 8
					| (scanResponseData[11] & 0xFF));

			Log.d("BMMovelogger", "referenceDateNumber" + referenceDate);
			break;
		}
	}

	/**
	 * Walks AD structures made of a length byte (counting type plus data), a type byte and data,
	 * returning the first type 0x08 or 0x09 local name, e.g. 05 09 41 42 43 44 gives "ABCD";
	 * returns null on a zero length, a truncated name or no name field.
	 */
	static String parseName(byte[] advData)
	{
		int ptr = 0;
		while (ptr < advData.length - 2)
		{
			int length = advData[(ptr++)] & 0xFF;
			
			if (length == 0)
			{
				break;
			}
			
			int ad_type = advData[(ptr++)] & 0xFF;
			
			switch (ad_type)
			{
				case 0x09: 
				case 0x08: 
					if (length - 1 > advData.length - ptr)
					{
						return null;
					}
					byte[] namebyte = new byte[length - 1];
					
					for (int j = 0; j < length - 1; j++)
					{
						namebyte[j] = advData[(ptr++)];
					}
					return new String(namebyte);
				
					default: 
					ptr += length - 1;
				break;
			}
		}
		return null;
	}

	public final byte[] getManufacturerData()
	{
		return manufacturerData;
	}

	public final byte[] getScanResponseData()
	{
		return scanResponseData;
	}

	/**
	 * Name parsed from the advertisement data.
	 * @return
	 */
	public  final String getScannedName() {
		return name;
	}
	
	/**
	 * Any position within two bytes of the end, including the loops' final value of the array
	 * length, returns false instead of reading out of range.
	 */
	private static final boolean isManufacturerID(int positionToBeCompared,byte[] scanRecord)
	{

		if (positionToBeCompared+2 < scanRecord.length)
		{
			if ((scanRecord[positionToBeCompared] & 0xFF) == 0xFF && (scanRecord[positionToBeCompared+1] & 0xFF) == 0x33&& (scanRecord[positionToBeCompared+2] & 0xFF) == 0x01)
			{
					return true;
			}
		}

		return false;

	}

	public final  String getReferenceDate()
	{
		return referenceDate;
	}
}
