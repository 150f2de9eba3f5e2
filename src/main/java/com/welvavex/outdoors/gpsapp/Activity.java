package com.welvavex.outdoors.gpsapp;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.file.RecordEnumeration;
import com.welvavex.mobile.file.RecordStore;
import com.welvavex.mobile.util.Comparator;
import com.welvavex.mobile.util.TextUtil;

import java.util.Vector;

/**
 * Definition for all the different types of activities in the app.
 */
public class Activity implements Comparator
{
    private boolean usesPace;
    private int id;
    private String name;
    private String activityIconName;
    private Vector fields;
    private int usageCounter;

    /**
     * Constructor.
     * <p/>
     * This class is uses for declaring different types of activities.
     * @param name the name of the activity
     * @param id the id of the the activity
     * @param usesPace true if the activity uses a pace field, false otherwise
     */
    public Activity(String name, int id, boolean usesPace)
    {
        this(name, "", id, usesPace);
    }

    /**
     * Constructor.
     * <p/>
     * This class is uses for declaring different types of activities.
     * @param name the name of the activity
     * @param id the id of the the activity
     * @param usesPace true if the activity uses a pace field, false otherwise
     * @param imagePath path for image for that activity
     */
    public Activity(String name, String imagePath, int id, boolean usesPace)
    {
        this.usesPace = usesPace;
        this.id = id;
        this.name = name;
        this.activityIconName = imagePath;
    }

    /**
     * @return true if the activity uses a pace field, false otherwise
     */
    public boolean usesPace()
    {
        return usesPace;
    }

    /**
     * @return the id of the activity
     */
    public int getId()
    {
        return id;
    }

    /**
     * @return the name of the activity
     */
    public String getName()
    {
        return name;
    }

    /**
     * Set the usage counter.
     * @param counter the usage counter
     */
    public void setUsage(int counter)
    {
        this.usageCounter = counter;
    }

    /**
     * Set the trip fields that should be used by the activity.
     * <p/>
     * The trip fields will be persisted in the RMS.
     * @param fields the trip fields for this activity
     */
    public void setFields(Vector fields)
    {
        // The in-memory list is cached before persisting, so it stays set even if the record store
        // write below fails.
        this.fields = fields;

        RecordStore rs = null;

        try
        {
            rs = Application.getPlatformProvider().openRecordStore(ActivityManager.ACTIVITY_FIELD_STORE, true);
            // The record format is "<activityId>,<fieldId>,...;<usageCounter>". For example,
            // activity 3 with fields 11, 1 and 5 and usage 4 is stored as "3,11,1,5;4".
            StringBuffer sb = new StringBuffer(this.getId() + ",");
            TripField tripField;
            for (int i = 0; i < fields.size(); i++)
            {
                tripField = (TripField)fields.elementAt(i);
                sb.append(tripField.getId() + ",");
            }
            // The trailing comma is dropped when fields were appended. An empty list stores the
            // -1 placeholder that getFields skips, so the record keeps its comma.
            if (fields.size() > 0)
            {
                sb.deleteCharAt(sb.length() - 1);
            }
            else
            {
                sb.append(-1);
            }
            String input = (sb).append(";" + this.usageCounter).toString();
            // Encoded with the platform default charset. getFields and getActivityRecordId decode
            // with new String(byte[]), which uses the same default, so the two sides must stay
            // matched.
            byte[] data = input.getBytes();

            // Overwrite this activity's record when one exists. This keeps one record per activity
            // id, provided every writer goes through here.
            int recordId = getActivityRecordId(rs);

            if (recordId != -1)
            {
                rs.setRecord(recordId, data, 0, data.length);
            }
            else
            {
                rs.addRecord(data, 0, data.length);
            }
        }
        catch (Exception e)
        {
            // Failures are only logged. The cached fields set above remain in use for this
            // session.
            Debug.debugWrite("Failed to persist trip fields to record store");
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                }
                catch (Exception e)
                {
                }
            }
        }
    }

    /**
     * Get the trip fields for this activity.
     * <p/>
     * If no trip fields have been persisted for this activity then the activity's default
     * trip fields are returned.
     * @return a vector of trip fields that are used by this activity.
     */
    public Vector getFields()
    {
        // Lazily loaded on the first call. Later calls take the else branch and never reread the
        // store.
        if (fields == null)
        {
            RecordStore rs = null;
            try
            {
                rs = Application.getPlatformProvider().openRecordStore(ActivityManager.ACTIVITY_FIELD_STORE, true);
                int recordId = getActivityRecordId(rs);

                if (recordId != -1)
                {
                    fields = new Vector();

                    String storedString = new String(rs.getRecord(recordId));
                    Vector strings = TextUtil.split(storedString, ";");
                    Vector rmsIds = TextUtil.split((String)strings.elementAt(0), ",");
                    // Starts at 1 because element 0 of the id list is the activity id itself.
                    for (int i = 1; i < rmsIds.size(); i++)
                    {
                        int id = Integer.parseInt((String)rmsIds.elementAt(i));
                        if(id  != -1)
                        {
                            fields.addElement(TripFieldManager.getFieldById(id));
                        }
                    }
                }
                else
                {
                    // no fields have been persisted to RMS
                    fields = ActivityManager.getDefaultFields(this.getId());
                }
            }
            catch (Exception e)
            {
                // Any failure, such as a malformed record or a non-numeric id, falls back to the
                // defaults. This also replaces a partially filled list.
                fields = ActivityManager.getDefaultFields(this.getId());
                Debug.debugWrite("Error while getting trip fields from RMS");
            }
            finally
            {
                if (rs != null)
                {
                    try
                    {
                        rs.closeRecordStore();
                    }
                    catch (Exception e)
                    {
                    }
                }
            }

            return fields;
        }
        else
        {
            // process and return
            Vector processed = new Vector(fields.size());
            // Re-resolves each cached field by id, so callers get the objects TripFieldManager
            // currently returns rather than the ones stored earlier.
            for (int i = 0; i < fields.size(); i++)
            {
                TripField temp = (TripField)fields.elementAt(i);
                processed.addElement(TripFieldManager.getFieldById(temp.getId()));
            }
            fields = processed;
            return fields;
        }
    }

    /**
     * Helper method to get the record id of this activity by iterating through
     * all the records and finding one that matches this activity's id.
     * @param rs the record store
     * @return returns the record id for this activity. Returns -1 if no record
     * matching this activity was found.
     */
    private int getActivityRecordId(RecordStore rs) throws Exception
    {
        RecordEnumeration e = null;
        try
        {
            e = rs.enumerateRecords(false);
            int recordId;
            while (e.hasNextElement())
            {
                recordId = e.nextRecordId();
                String storedString = new String(rs.getRecord(recordId));
                // The activity id is the text before the first comma. A record with no comma or a
                // non-numeric prefix throws, and the exception propagates to the caller.
                int id = Integer.parseInt(storedString.substring(0, storedString.indexOf(",")));
                if (id != this.getId())
                {
                    continue;
                }
                return recordId;
            }

            return -1;
        }
        finally
        {
            if (e != null)
            {
                // The enumeration is released whether a match was found, none was, or an exception
                // occurred.
                e.destroy();
            }
        }

    }

    /**
     * Implements the Comparator compareTo method so this activity can be
     * sorted by usage through the Sort routine.
     * @param object1 this activity
     * @param object2 the other activity to compare to
     * @return the other activity's usage count minus this activity's
     * usage count.
     */
    @Override
    public int compareTo(Object object1, Object object2)
    {
        // Sorts in descending order of usage. Only the two arguments are compared and the receiver
        // is ignored, so any Activity can act as the comparator. For example, with usage 5 versus
        // 2, the result is 2 - 5 = -3, so object1 sorts first.
        return ((Activity)object2).usageCounter - ((Activity)object1).usageCounter;
    }

    /**
     * Increments this activity's usage count.
     */
    public void incrementUsage()
    {
        // Changes only the in-memory count. It reaches the store the next time setFields writes
        // this activity's record.
        usageCounter++;
    }

    /**
     * Get Activity Icon path.
     * 
     * @return activity icon path.
     */
    public String getImagePath()
    {
        return activityIconName;
    }
}
