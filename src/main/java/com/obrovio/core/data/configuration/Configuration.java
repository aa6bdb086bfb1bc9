/*
 * Holds application configuration that moves to and from XML through the Serializer. loadData
 * turns a string or stream into a node list and hands it to deserialize. saveData has serialize
 * build the document and writes it to a file as UTF-8. Nested Synchronization, Credentials and
 * DevConfig values write and read themselves under their own property. clone copies the object
 * with its own Synchronization and Credentials instances.
 */
package com.obrovio.core.data.configuration;

import com.obrovio.data.services.sgf.DevConfig;
import com.obrovio.data.services.token.Credentials;
import com.obrovio.utils.serializer.ISerializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.SerializerAttribute;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class Configuration implements ISerializable, Cloneable {

	/**
	 * Written as decimal text, so 300000 becomes "300000" and Long.parseLong in deserialize reads
	 * it back. It stays zero when the document lacks the property.
	 */
	long mSendDeviceInfoFrequency;
	public String getURLServices() {
		return mURLServices;
	}

	public void setURLSevices(String URLServices) {
		this.mURLServices = URLServices;
	}

	public Synchronization getSynchronization() {
		return mSynchronization;
	}

	public void setSynchronization(Synchronization synchronization) {
		this.mSynchronization = synchronization;
	}

	public String getConfigLanguage() {
		return mConfigLanguage;
	}

	public void setConfigLanguage(String configLanguage) {
		mConfigLanguage = configLanguage;
	}

	public long getSendDeviceInfoFrequency() {
		return mSendDeviceInfoFrequency;
	}

	public void setSendDeviceInfoFrequency(long sendDeviceInfoFrequency) {
		mSendDeviceInfoFrequency = sendDeviceInfoFrequency;
	}

	public Credentials getDefaultCredentials() {
		return mDefaultCredentials;
	}

	public void setDefaultCredentials(Credentials defaultCredentials) {
		this.mDefaultCredentials = defaultCredentials;
	}

	public DevConfig getTrackingConfig() {
		return mTrackingConfig;
	}

	public void setTrackingConfig(DevConfig trackingConfig) {
		this.mTrackingConfig = trackingConfig;
	}

	public ArrayList<String> getStaticEntities() {
		return mStaticEntities;
	}

	public void setStaticEntities(ArrayList<String> staticEntities) {
		mStaticEntities = staticEntities;
	}

	public ArrayList<UrlConfig> getUrls() {
		return mUrls;
	}

	public void setUrls(ArrayList<UrlConfig> urls) {
		mUrls = urls;
	}

	public boolean isAskForVehicle() {
		return mAskForVehicle;
	}

	public void setAskForVehicle(boolean askForVehicle) {
		this.mAskForVehicle = askForVehicle;
	}
	String mURLServices;
    Synchronization mSynchronization;
	String mConfigLanguage;
	Credentials mDefaultCredentials;
	DevConfig mTrackingConfig;
	ArrayList<String> mStaticEntities;
	ArrayList<UrlConfig> mUrls;
	boolean mAskForVehicle;
	boolean mSmartDownload;

	public Configuration() {
	}

	/**
	 * Sets credentials but leaves static entities, the URL list, the frequency and both flags at
	 * their defaults.
	 */
	public Configuration(String urlServices, Synchronization synchronization, String configLanguage, Credentials credentials, DevConfig trackingConfig) {
		this.mURLServices = urlServices;
		this.mSynchronization = synchronization;
		this.mConfigLanguage = configLanguage;
		this.mDefaultCredentials = credentials;
		this.mTrackingConfig = trackingConfig;
	}

	/**
	 * Sets the entity and URL lists and the vehicle flag but leaves default credentials null. The
	 * lists are stored as given, not copied.
	 */
	public Configuration(String urlServices, Synchronization synchronization, String configLanguage, DevConfig trackingConfig, ArrayList<String> staticEntities, ArrayList<UrlConfig> urls, boolean askForVehicle) {
		this.mURLServices = urlServices;
		this.mSynchronization = synchronization;
		this.mConfigLanguage = configLanguage;
		this.mTrackingConfig = trackingConfig;
		this.mStaticEntities = staticEntities;
		this.mUrls = urls;
		this.mAskForVehicle = askForVehicle;
	}

	public boolean isSmartDownload() {
		return mSmartDownload;
	}

	public void setSmartDownload(boolean smartDownload) {
		this.mSmartDownload = smartDownload;
	}

	/**
	 * Encodes the text as UTF-8 bytes and delegates to the stream overload. The platform always
	 * supports UTF-8, so the catch only prints.
	 */
	public void loadData(String configXML) {
		try {
			InputStream stream = new ByteArrayInputStream(configXML.getBytes("UTF-8"));
			loadData(stream);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}  
	}
	
	public void loadData(InputStream configIS) {
		Serializer s = new Serializer(); 
		s.fromXML(configIS);
		// Fields absent from the XML keep their current values, except static entities, which
		// deserialize always replaces.
		deserialize(s.getPropertyList());		
	}
	
	/**
	 * Writes the XML as UTF-8, the encoding loadData reads. Errors are only printed; the caller
	 * cannot tell whether the file was written.
	 */
	public void saveData(File f) {
		// Resources close in reverse order, so the BufferedWriter flushes its buffer into the
		// stream before the FileOutputStream is closed.
		try (FileOutputStream fos = new FileOutputStream(f); 
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos, "UTF-8"))) {
			Serializer s = new Serializer();
			this.serialize(s, true);
			bw.write(s.toXML());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e1) { 
			e1.printStackTrace();
		}
	}

	@Override
	public void serialize(Serializer serializer, boolean isRoot) {
		// A root call names the element Configuration and nested calls pass an empty name. The
		// matching endData(isRoot) closes it as the last step.
		serializer.initData(isRoot ? "Configuration" : "");
		serializer.addProperty("URLServices",mURLServices);	
		serializer.addAttribute("KEY", "VALOR");

		// A nested object follows a property with a null value and writes its own data with isRoot
		// false. When the field is null, only the empty property is written.
		serializer.addProperty("Synchronization",null);
		if (mSynchronization != null)
            mSynchronization.serialize(serializer,false);
		
		serializer.addProperty("ConfigLanguage",mConfigLanguage);
		serializer.addProperty("SendDeviceInfoFrequency",String.valueOf(mSendDeviceInfoFrequency));
		
		serializer.addProperty("DefaultCredentials",null);	
		if (mDefaultCredentials != null)
			mDefaultCredentials.serialize(serializer,false);

		serializer.addProperty("TrackingConfig",null);		
		if (mTrackingConfig != null)
            mTrackingConfig.serialize(serializer,false);
		
		// Each entity gets its own initData/endData block holding one StaticEntity property, which
		// deserialize reads back as the child's value.
		serializer.addProperty("StaticEntities",null);			
		if (mStaticEntities != null) {
			for(String se:mStaticEntities){
				serializer.initData("");
				serializer.addProperty("StaticEntity",se);
		    	serializer.endData(false);	
			}
		}
		
		// The UrlConfig property is written only when the list exists. Inside one block each entry
		// becomes a Url property carrying name and url attributes, which deserialize looks up by
		// key.
		if (mUrls != null) {
			serializer.addProperty("UrlConfig", null);
			serializer.initData("");
			for(UrlConfig urlConfig:mUrls) {
				serializer.addProperty("Url", null);
				serializer.addAttribute("name", urlConfig.getName());
				serializer.addAttribute("url", urlConfig.getUrl());
			}
			serializer.endData(false);
		}
    	
		serializer.addProperty("AskForVehicle",String.valueOf(mAskForVehicle));
		serializer.addProperty("SmartDownload",String.valueOf(mSmartDownload));
    	serializer.endData(isRoot);
	}

	@Override
	public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
		
		// Reset before the loop, so every load yields a non-null list, empty when the document has
		// no StaticEntities children.
		mStaticEntities = new ArrayList<String>();		
		if ((nodes != null) && (!nodes.isEmpty())) {
			for (Serializer.SerializedNode node : nodes) {
				if ((node != null) && (node.name != null)) {
					if (node.name.equals("URLServices")) {
						mURLServices = node.value;
					} else if (node.name.equals("Synchronization")) {
						Synchronization synchronization = new Synchronization();
						synchronization.deserialize(node.list);
                        mSynchronization = synchronization;
					} else if (node.name.equals("ConfigLanguage")) {
						mConfigLanguage = node.value; 
					} else if (node.name.equals("SendDeviceInfoFrequency")) {
						// A non-numeric value throws NumberFormatException out of deserialize,
						// leaving fields from earlier nodes already updated.
						mSendDeviceInfoFrequency = Long.parseLong(node.value);
					} else if (node.name.equals("DefaultCredentials")) {
						mDefaultCredentials = new Credentials();
						mDefaultCredentials.deserialize(node.list);		
					} else if (node.name.equals("TrackingConfig")) {
						mTrackingConfig = new DevConfig();
						mTrackingConfig.deserialize(node.list);
					} else if (node.name.equals("StaticEntities")) {
						if ((node.list != null) && (node.list.size() > 0)) {
							for (Serializer.SerializedNode staticEntity : node.list) {
								mStaticEntities.add(staticEntity.value);
							}
							mStaticEntities.trimToSize();
						}
					} else if (node.name.equals("UrlConfig")) {
						if ((node.list != null) && (node.list.size() > 0)) {
							for (Serializer.SerializedNode urlNode : node.list) {
								// Url nodes without attributes are skipped, and mUrls is created
								// only on the first usable one, so it stays as it was when none
								// exists. Other attribute keys are ignored, and a missing key
								// leaves that UrlConfig field unset.
								if ((urlNode.attrs != null) && urlNode.attrs.size() > 0) {
									if (mUrls == null)
										mUrls = new ArrayList<>();
									
									UrlConfig url = new UrlConfig();
									for (SerializerAttribute attribute : urlNode.attrs) {
										if (attribute.getKey().equals("name")) {
											url.setName(attribute.getValue());
										} else if (attribute.getKey().equals("url")) {
											url.setUrl(attribute.getValue());
										}
									}
									mUrls.add(url);
								}
							}
						}
					} else if (node.name.equals("AskForVehicle")) {
						// Boolean.parseBoolean gives true only for "true" in any letter case; any
						// other text, null included, gives false.
						mAskForVehicle = Boolean.parseBoolean(node.value);
					} else if (node.name.equals("SmartDownload")) {
						mSmartDownload = Boolean.parseBoolean(node.value);
					}
				}
			}
		}
	}
	
	@Override
	public Configuration clone() {
		Configuration config = new Configuration();

		try {
			// Object.clone copies field references, so the tracking config and both lists stay
			// shared with the copy. Only Synchronization and Credentials are replaced below with
			// the results of their own clone().
			config = (Configuration) super.clone();

			if (mSynchronization != null)
                config.setSynchronization(mSynchronization.clone());

			if (mDefaultCredentials != null)
				config.setDefaultCredentials(mDefaultCredentials.clone());

		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			// The class implements Cloneable, so Object.clone does not throw here. If it did, the
			// caller would get this same instance.
			return this;
		}

		return config;
	}
}
