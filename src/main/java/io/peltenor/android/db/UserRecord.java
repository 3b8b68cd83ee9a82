/*
 * Concrete user record that adds lookups by username and by most recent login, two indexes, and
 * typed views of the stored user and appointments JSON. getUser and getAppointments parse their
 * JSON on first use and cache the result in a field. The setters replace the cache and rewrite the
 * JSON together, so going through them keeps both in step. deleteOldUserRecords removes rows whose
 * last login is before a given date.
 */
package io.peltenor.android.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.reflect.TypeToken;

import io.peltenor.webservice.data.Appointment;
import io.peltenor.webservice.data.BaseDataObject;
import io.peltenor.webservice.data.CrioUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UserRecord extends UserRecordProperties {

    public UserRecord(Context context) {
        super(context);
    }

    public UserRecord(Context context, Cursor cursor) {
        super(context, cursor);
    }

    public UserRecord findByUsername(String username) {
        // Returns the first matching row, or null when none matches.
        return findOneBySQL("select * from user_record where username = ?", new String[]{username});
    }

    public List<UserRecord> findByLastLogin() {
        // Yields a list of at most one record: the row whose last_login text sorts highest.
        return findBySQL("select * from user_record order by last_login desc limit 1", new String[0]);
    }

    @Override
    public void createIndexes(SQLiteDatabase sql_database) {
        // Plain create index fails if an index of that name already exists, so this must run only
        // right after the table is created.
        sql_database.execSQL("create index username on user_record (username)");
        sql_database.execSQL("create index last_login on user_record (last_login)");
    }

    protected CrioUser m_crioUser;

    public CrioUser getUser() {
        if (m_crioUser != null)
            return m_crioUser;

        // Cached after the first parse, so a later setUserJson call that bypasses setUser is not
        // seen here.
        m_crioUser = CrioUser.createFromJson(getUserJson());
        return m_crioUser;
    }

    public void setUser(CrioUser user) {
        m_crioUser = user;
        setUserJson(user.toJson());
    }

    protected List<Appointment> m_appointments;

    public List<Appointment> getAppointments() {
        if (m_appointments != null)
            return m_appointments;

        // A null parse result is not cached, so the next call parses the JSON again.
        m_appointments = BaseDataObject.gson().fromJson( getAppointmentsJson(), new TypeToken<ArrayList<Appointment>>(){}.getType() );
        return m_appointments;
    }

    public void setAppointments(List<Appointment> appointments) {
        m_appointments = appointments;
        setAppointmentsJson(BaseDataObject.gson().toJson(appointments));
    }

    public static void deleteOldUserRecords(Context context, Date lowerLimit) throws Exception {
        // last_login is compared as text, so this matches date order only as far as CrioDb's date
        // format sorts as text.
        new UserRecord(context).m_db.getWritableDatabase().execSQL("delete from user_record where last_login < ?", new String[]{CrioDb.formatDate(lowerLimit)});
    }
}
