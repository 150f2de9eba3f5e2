/*
 * Holds one place record with its center coordinates, product ids and a long value for each map
 * zoom level from 9 to 16, and fills itself from a field-by-field object stream. deserialize reads
 * each field only when the stream marks it present, so absent fields keep whatever value the
 * object already had. It then reads an attached in-app product into the product object this place
 * already owns. Fields the stream never carries, such as filename, the two dates and the platinum
 * ids, are set only through their setters.
 */
package com.welvavex.outdoors.gpsapp.dao;

import com.welvavex.mobile.network.Serialization;
import com.welvavex.mobile.util.ObjectInputStream;

import java.io.IOException;

public class Place {
	private int placeId;
	private String placeCode;
	private String placeName;
	private int mediaObjectId;
	private int inAppProductId;
	/**
	 * One long value per zoom level from 9 to 16, each with its own accessor pair; nothing in this
	 * class derives or checks them.
	 */
	private long tilesZoom9;
	private long tilesZoom10;
	private long tilesZoom11;
	private long tilesZoom12;
	private long tilesZoom13;
	private long tilesZoom14;
	private long tilesZoom15;
	private long tilesZoom16;
	private boolean isPopularPlace;
	private String placeType;
	private double center_latitude;
	private double center_longitude;
	private boolean isActive;
	private String filename;
	/**
	 * Created eagerly, so getProduct returns non-null unless setProduct is given null, and
	 * deserialize can fill it in place instead of allocating a new one.
	 */
	private InAppProduct product = new InAppProduct();
	private String description;
	private long gmuUpdatedDate;
	private long platUpdatedDate;
	private int parentPlaceId;
	/**
	 * Plain and discounted platinum ids are stored apart and reached only through the
	 * boolean-selected accessors below.
	 */
	private int platInAppProductId;
	private int platDiscInAppProductId;

	public Place() {
	}

	/**
	 * Sets identity, location and flags only; tile values, filename, description, dates and
	 * platinum ids stay at 0 or null, and product stays the fresh empty instance.
	 */
	public Place(int placeId, String placeCode, String placeName,
			int mediaObjectId, int inAppProductId, boolean isPopularPlace,
			String placeType, double center_latitude, double center_longitude,
			boolean isActive, int parentPlaceId) {
		this.placeId = placeId;
		this.placeCode = placeCode;
		this.placeName = placeName;
		this.mediaObjectId = mediaObjectId;
		this.inAppProductId = inAppProductId;
		this.isPopularPlace = isPopularPlace;
		this.placeType = placeType;
		this.center_latitude = center_latitude;
		this.center_longitude = center_longitude;
		this.isActive = isActive;
		this.parentPlaceId = parentPlaceId;
	}

	public void setPlaceId(int placeId) {
		this.placeId = placeId;
	}

	public void setPlaceCode(String placeCode) {
		this.placeCode = placeCode;
	}

	public void setPlaceName(String placeName) {
		this.placeName = placeName;
	}

	public void setMediaObjectId(int mediaObjectId) {
		this.mediaObjectId = mediaObjectId;
	}

	public void setInAppProductId(int inAppProductId) {
		this.inAppProductId = inAppProductId;
	}

	public void setPopularPlace(boolean isPopularPlace) {
		this.isPopularPlace = isPopularPlace;
	}

	public void setPlaceType(String placeType) {
		this.placeType = placeType;
	}

	public void setCenterLatitude(double center_latitude) {
		this.center_latitude = center_latitude;
	}

	public void setCenterLongitude(double center_longitude) {
		this.center_longitude = center_longitude;
	}

	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public int getPlaceId() {
		return this.placeId;
	}

	public String getPlaceCode() {
		return this.placeCode;
	}

	public String getPlaceName() {
		return this.placeName;
	}

	public int getMediaObjectId() {
		return this.mediaObjectId;
	}

	public int getInAppProductId() {
		return this.inAppProductId;
	}

	public boolean isPopularPlace() {
		return this.isPopularPlace;
	}

	public String getPlaceType() {
		return this.placeType;
	}

	public double getCenterLatitude() {
		return this.center_latitude;
	}

	public double getCenterLongitude() {
		return this.center_longitude;
	}

	public String getFilename() {
		return this.filename;
	}

	public boolean isActive() {
		return this.isActive;
	}

	public InAppProduct getProduct() {
		return this.product;
	}

	public void setProduct(InAppProduct product) {
		this.product = product;
	}

	public long getTilesZoom9() {
		return this.tilesZoom9;
	}

	public void setTilesZoom9(long tilesZoom9) {
		this.tilesZoom9 = tilesZoom9;
	}

	public long getTilesZoom10() {
		return this.tilesZoom10;
	}

	public void setTilesZoom10(long tilesZoom10) {
		this.tilesZoom10 = tilesZoom10;
	}

	public long getTilesZoom11() {
		return this.tilesZoom11;
	}

	public void setTilesZoom11(long tilesZoom11) {
		this.tilesZoom11 = tilesZoom11;
	}

	public long getTilesZoom12() {
		return this.tilesZoom12;
	}

	public void setTilesZoom12(long tilesZoom12) {
		this.tilesZoom12 = tilesZoom12;
	}

	public long getTilesZoom13() {
		return this.tilesZoom13;
	}

	public void setTilesZoom13(long tilesZoom13) {
		this.tilesZoom13 = tilesZoom13;
	}

	public long getTilesZoom14() {
		return this.tilesZoom14;
	}

	public void setTilesZoom14(long tilesZoom14) {
		this.tilesZoom14 = tilesZoom14;
	}

	public long getTilesZoom15() {
		return this.tilesZoom15;
	}

	public void setTilesZoom15(long tilesZoom15) {
		this.tilesZoom15 = tilesZoom15;
	}

	public long getTilesZoom16() {
		return this.tilesZoom16;
	}

	public void setTilesZoom16(long tilesZoom16) {
		this.tilesZoom16 = tilesZoom16;
	}

	public int getParentPlaceId() {
		return this.parentPlaceId;
	}

	public void setParentPlaceId(int parentPlaceId) {
		this.parentPlaceId = parentPlaceId;
	}

	public long getGmuUpdatedDate() {
		return this.gmuUpdatedDate;
	}

	public void setGmuUpdatedDate(long gmuUpdatedDate) {
		this.gmuUpdatedDate = gmuUpdatedDate;
	}

	public long getPlatUpdatedDate() {
		return this.platUpdatedDate;
	}

	public void setPlatUpdatedDate(long platUpdatedDate) {
		this.platUpdatedDate = platUpdatedDate;
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Picks the discounted id when the flag is true, otherwise the plain one; e.g. with 12 stored
	 * as discounted and 7 as plain, true gives 12 and false gives 7.
	 */
	public int getPlatInAppProductId(boolean isPlatinumDiscounted) {
		return isPlatinumDiscounted?this.platDiscInAppProductId:this.platInAppProductId;
	}

	/**
	 * The same flag chooses which of the two fields is overwritten, leaving the other untouched.
	 */
	public void setPlatInAppProductId(int platInAppProductId, boolean isDiscounted) {
		if (isDiscounted) {
			this.platDiscInAppProductId = platInAppProductId;
		} else {
			this.platInAppProductId = platInAppProductId;
		}
	}

	/**
	 * Falls back to the code when the name is null, so a place read without a name still has a
	 * label; returns null if both are unset.
	 */
	public String toString() {
		return (this.placeName == null) ? this.placeCode : this.placeName;
	}

	/**
	 * The read order is fixed and must match the sender's field order, which differs from the
	 * declaration order here (description comes fifth, placeCode last); reordering these blocks
	 * would push every later value into the wrong field. A field the stream marks absent is left
	 * as it was.
	 */
	public void deserialize(ObjectInputStream stream) throws IOException {
		stream.startReadingObject();
		if (stream.nextFieldPresent())
			setPlaceId(stream.readInt());

		if (stream.nextFieldPresent())
			setPlaceName(stream.readUTF());

		if (stream.nextFieldPresent())
			setMediaObjectId(stream.readInt());

		if (stream.nextFieldPresent())
			setInAppProductId(stream.readInt());

		if (stream.nextFieldPresent())
			setDescription(stream.readUTF());

		if (stream.nextFieldPresent())
			setPlaceType(stream.readUTF());

		if (stream.nextFieldPresent())
			setPopularPlace(stream.readBoolean());

		if (stream.nextFieldPresent())
			setParentPlaceId(stream.readInt());

		if (stream.nextFieldPresent())
			setCenterLatitude(stream.readDouble());

		if (stream.nextFieldPresent())
			setCenterLongitude(stream.readDouble());

		if (stream.nextFieldPresent())
			setActive(stream.readBoolean());

		if (stream.nextFieldPresent())
			setTilesZoom9(stream.readLong());

		if (stream.nextFieldPresent())
			setTilesZoom10(stream.readLong());

		if (stream.nextFieldPresent())
			setTilesZoom11(stream.readLong());

		if (stream.nextFieldPresent())
			setTilesZoom12(stream.readLong());

		if (stream.nextFieldPresent())
			setTilesZoom13(stream.readLong());

		if (stream.nextFieldPresent())
			setTilesZoom14(stream.readLong());

		if (stream.nextFieldPresent())
			setTilesZoom15(stream.readLong());

		if (stream.nextFieldPresent())
			setTilesZoom16(stream.readLong());

		if (stream.nextFieldPresent())
			setPlaceCode(stream.readUTF());

		// Closes the place object before looking for the optional trailing product object.
		stream.doneReadingObject();

		// The type tag is tested with peek and consumed by read only when it is the product tag,
		// so any other following object stays in the stream for the caller;
		// InAppProduct.deserialize then fills the existing product rather than replacing it.
		if (stream.peek() == Serialization.TYPE_INAPP_PRODUCT) {
			stream.read();
			InAppProduct.deserialize(stream, this.product);
		}
	}
}
