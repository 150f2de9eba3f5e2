/*
 * Holds one in-app purchase record and converts it to and from the app's field-by-field binary
 * format. serialize opens an object on ObjectOutputStream and writes each value through a
 * DataOutputStream, putting a present or absent marker before each one. deserialize walks an
 * ObjectInputStream the same way, checking presence before each read and filling the instance
 * through its setters. Dates are held as long values and pass through Serialization's time
 * conversion when they are written and read. The date getters format them in the short locale
 * style.
 */
package com.welvavex.outdoors.gpsapp.dao;

import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.Serializable;
import com.welvavex.mobile.network.Serialization;
import com.welvavex.mobile.util.DateTime;
import com.welvavex.mobile.util.Flags;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.ObjectOutputStream;

import java.io.DataOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;

public class InAppPurchase implements Serializable {

	private String 	receipt;
	private String	productName;
	private String  productType;
	/**
	 * Defaults to -1 and keeps that value when deserialize finds no parent field; serialize always
	 * writes it, even when it is -1.
	 */
	private int parentProductId = -1;
	/**
	 * Starts as an empty Flags and is the first value serialize writes; only the private setFlags
	 * replaces it.
	 */
	private Flags	flags = new Flags();
	private long	created;
	private long	expires;
	private int		productId;
	private int		placeId;
	/**
	 * Stays null after the no-argument constructor until setPremiumLayerFlags or deserialize sets
	 * it; getPremiumLayerFlagsValue reports 0 in that case.
	 */
	private Flags	premiumLayerFlags;
	private int 	purchaseId;
	private int 	merchantId;
	
	public InAppPurchase(){}
	
	/**
	 * Wraps the raw premiumLayerFlags int in a new Flags; receipt and flags keep their defaults.
	 */
	public InAppPurchase(long created, long expires, int productId, String productType, String productName,
						int placeId, int premiumLayerFlags, int parentProductId, int purchaseId, int merchantId){
		this.created = created;
		this.expires = expires;
		this.productId = productId;
		this.productType = productType;
		this.productName = productName;
		this.placeId = placeId;
		this.premiumLayerFlags = new Flags(premiumLayerFlags);
		this.parentProductId = parentProductId;
		this.purchaseId = purchaseId;
		this.merchantId = merchantId;
	}
	
	@Override
	public String toString(){
		StringBuffer s = new StringBuffer();
		
		s.append("productId: " + productId);
		s.append(" | expires: " + new DateTime(expires).getDateOnlyString());
		s.append(" | created: " + new DateTime(created).getDateOnlyString());
		s.append(" | receipt: " + receipt);
		s.append(" | productName: " + productName);
		s.append(" | productType: " + productType);
		s.append(" | placeId: " + placeId);
		s.append(" | parentProductId: " + parentProductId);
		s.append(" | premiumLayerFlags: " + premiumLayerFlags.getIntegerValue());
		
		return s.toString();
	}
	
	/**
	 * Each value is preceded by addField, and addField(false) records an absent field with no
	 * value after it. productId and placeId are written only when positive, so a placeId of 0
	 * becomes just an absent marker. The strings are written with writeUTF only when non-null.
	 * purchaseId and merchantId are not included.
	 */
	public byte[] serialize(boolean omitLength) throws IOException {
		ObjectOutputStream bos = new ObjectOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		try {
			bos.startObject((byte)16);
			bos.addField();
			out.writeInt(flags.getIntegerValue());
			if(productId>0) {
				bos.addField();
				out.writeInt(productId);
			}else{
				bos.addField(false);
			}
			bos.addField();
			out.writeInt(Serialization.serializeTime(created));
			bos.addField();
			out.writeInt(Serialization.serializeTime(expires));
			// A null string gets an absent marker and no bytes, so a reader checking presence
			// skips it.
			bos.addField(receipt!=null);
			if(receipt!=null)
				out.writeUTF(receipt);
			bos.addField(productName!=null);
			if(productName!=null)
				out.writeUTF(productName);
			bos.addField(productType!=null);
			if(productType!=null)
				out.writeUTF(productType);
			if(placeId>0) {
				bos.addField();
				out.writeInt(placeId);
			}else{
				bos.addField(false);
			}
			bos.addField();
			out.writeInt(parentProductId);
			bos.addField();
			out.writeInt(premiumLayerFlags.getIntegerValue());
			bos.endObject();
		}finally{
			try{
				out.close();
				bos.close();
			}catch(IOException e){
				Debug.debugWrite("InAPP::S Error closing output stream: "+e);
			}
		}
		return bos.toByteArray();
	}
	
	/**
	 * Reads one object, testing nextFieldPresent before each value in this order: productId,
	 * created, expires, receipt, productName, productType, parentProductId, premiumLayerFlags,
	 * placeId, purchaseId, merchantId. A missing field leaves its default, for example productId
	 * 0, parentProductId -1 or premiumLayerFlags null. doneReadingObject closes the object after
	 * the last check.
	 */
	public static InAppPurchase deserialize(ObjectInputStream data) throws IOException {
		InAppPurchase p = new InAppPurchase();
		data.startReadingObject();
		if (data.nextFieldPresent()) {
			p.setProductId(data.readInt());
		}
		if (data.nextFieldPresent()) {
			p.setCreated(Serialization.deserializeTime(data.readInt()));
		}
		if (data.nextFieldPresent()) {
			p.setExpires(Serialization.deserializeTime(data.readInt()));
		}
		if (data.nextFieldPresent()) {
			p.setReceipt(data.readUTF());
		}
		if (data.nextFieldPresent()) {
			p.setProductName(data.readUTF());
		}
		if (data.nextFieldPresent()) {
			p.setProductType(data.readUTF());
		}
		if (data.nextFieldPresent()) {
			p.setParentProductId(data.readInt());
		}
		if (data.nextFieldPresent()) {
			p.setPremiumLayerFlags(new Flags(data.readInt()));
		}
		if (data.nextFieldPresent()) {
			p.setPlaceId(data.readInt());
		}
		if (data.nextFieldPresent()) {
			p.setPurchaseId(data.readInt());
		}
		if (data.nextFieldPresent()) {
			p.setMerchantId(data.readInt());
		}
		data.doneReadingObject();
		return p;
	}
	
	/**
	 * Get the Purchase Date in the short date format
	 * @return string representation of the purchase date.
	 */
	public String getPurchaseDate(){
		// DateFormat.format treats the boxed long as milliseconds since the epoch.
		return SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT).format(created);
	}
	
	/**
	 * An expires value of 0 means the purchase has no expiration date.
	 */
	public boolean expires(){
		return expires!=0;
	}
	
	/**
	 * Get the Expiration Date in the short date format
	 * @return string representation of the expiration date.
	 */
	public String getExpirationDate(){
		return SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT).format(expires);
	}
	
	public void setReceipt(String receipt){
		this.receipt = receipt;
	}
	
	public String getReceipt(){
		return receipt;
	}
	
	public void setProductName(String name){
		this.productName = name;
	}
	
	public String getProductName(){
		return productName;
	}
	
	public int getParentProductId(){
		return this.parentProductId;
	}
	
	private void setFlags(int flags){
		this.flags = new Flags(flags);
	}
	
	public void setCreated(long date){
		this.created = date;
	}
	
	public long getCreated(){
		return created;
	}
	
	public void setExpires(long date){
		this.expires = date;
	}
	
	public long getExpires(){
		return expires;
	}
	
	public void setProductId(int id){
		this.productId = id;
	}
	
	public int getProductId(){
		return productId;
	}
	
	public void setProductType(String type){
		this.productType = type;
	}
	
	public String getProductType(){
		return productType;
	}
	
	public void setPlaceId(int id){
		this.placeId = id;
	}
	
	public int getPlaceId(){
		return placeId;
	}
	
	public void setParentProductId(int id){
		this.parentProductId = id;
	}
	
	public void setPremiumLayerFlags(Flags layerFlags) {
		this.premiumLayerFlags = layerFlags;
	}

	public int getPremiumLayerFlagsValue() {
		if(premiumLayerFlags != null){
			return premiumLayerFlags.getIntegerValue();
		}else{
			return 0;
		}
	}
	
	/**
	 * Delegates to Flags.getFlag on the premium layer flags.
	 */
	public boolean hasPremiumFlag(int flag){
		return premiumLayerFlags.getFlag(flag);
	}
	
	public void setPurchaseId(int purchaseId) {
		this.purchaseId = purchaseId;
	}
	
	public int getPurchaseId() {
		return purchaseId;
	}

	public void setMerchantId(int merchantId) {
		this.merchantId = merchantId;
	}
	
	public int getMerchantId() {
		return merchantId;
	}
}
