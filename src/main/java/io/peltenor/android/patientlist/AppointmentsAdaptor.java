/*
 * Binds a list of Appointment items to rows inflated from todays_visits_row, keeping each row's
 * child views in a ViewHolder stored as the view's tag so that recycled rows skip the lookups.
 * getView fills in the time, patient, study, visit and assigned-user text. It then picks the time
 * background and status label from the visit status, and shows a subheading at the first processed
 * index or at position 0. The processed index starts at 0 and is changed only through
 * setFirstProcessedAppointmentIndex.
 */
package io.peltenor.android.patientlist;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdatra.util.Util;

import io.peltenor.android.R;
import io.peltenor.webservice.data.Appointment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class AppointmentsAdaptor extends ArrayAdapter<Appointment> {


    /**
     * Holds the child views of one inflated row, looked up once when the row is created and
     * fetched again from the row's tag each time the row is reused.
     */
    private static class ViewHolder {
        TextView time;
        TextView patientName;
        TextView patientId;
        TextView protocolNumber;
        TextView assignedDoc;
        TextView visitName;
        TextView visitNumber;
        TextView subHeading;
        LinearLayout subheader;
        TextView status;
        View separator;
    }

    /**
     * Index of the first processed appointment in the list
     *
     */
    private int m_firstProcessedAppointmentIndex = 0;

    /**
     * The row layout id given here is also the one getView inflates, and the adapter serves the
     * list passed in.
     */
    public AppointmentsAdaptor(Context context, List<Appointment> appointments) {
        super(context, R.layout.todays_visits_row, appointments);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        Appointment appt = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder; // view lookup cache stored in tag

        // A new row is inflated only when the list has no recycled view to offer; passing parent
        // with false applies the parent's layout params without attaching the row.
        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.todays_visits_row, parent, false);
            viewHolder.time = (TextView) convertView.findViewById(R.id.time);
            viewHolder.patientName = (TextView) convertView.findViewById(R.id.patient_name);
            viewHolder.patientId = (TextView) convertView.findViewById(R.id.patient_id);
            viewHolder.protocolNumber = (TextView) convertView.findViewById(R.id.protocol_number);
            viewHolder.assignedDoc = (TextView) convertView.findViewById(R.id.assigned_users);
            viewHolder.visitName = (TextView) convertView.findViewById(R.id.visit_name);
            viewHolder.visitNumber = (TextView) convertView.findViewById(R.id.visit_number);
            viewHolder.subHeading = (TextView) convertView.findViewById(R.id.subheading);
            viewHolder.subheader = (LinearLayout) convertView.findViewById(R.id.subheader);
            viewHolder.status = (TextView) convertView.findViewById(R.id.status);
            convertView.setTag(viewHolder);
        } else {
            // A recycled row may still show another appointment's visibility, colours and
            // ellipsize setting, so the steps below set each of these again on every call.
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Populate the data into the template view using the data object

        CharSequence timeStr = DateFormat.format("h:mm a", appt.getStart());
        viewHolder.time.setText(timeStr);

        String patientName = appt.getSubject().getPatientName();
        viewHolder.patientName.setText(patientName);

        viewHolder.assignedDoc.setText(Util.join("\n", appt.getAssignedUserNames()));

        viewHolder.patientId.setText(appt.getSubject().getPatientId());
        viewHolder.protocolNumber.setText(appt.getStudy().getProtocolNumber());
        viewHolder.visitName.setText(appt.getVisit().getName());
        viewHolder.visitNumber.setText(
                getContext().getString(R.string.visit_number, appt.getVisit().getVisitNumber()));
        // Hides the name when it only repeats the number; for example, a visit numbered 3 and
        // named "Visit 3" gets an invisible name view, which keeps its space in the layout.
        if (appt.getVisit().getName().equals("Visit " + appt.getVisit().getVisitNumber())) {
            viewHolder.visitName.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.visitName.setVisibility(View.VISIBLE);
        }

        // Set time background, status text and ellipsize behaviour
        if (appt.getVisit().getStatus() == null) {
            // A null status counts as not yet processed, and the start time is compared with the
            // current clock time to choose the past or future background.
            boolean pastDate = appt.getStart().before(Calendar.getInstance().getTime());
            if (pastDate) {
                viewHolder.time.setBackgroundResource(R.drawable.visit_time_background_past);
            } else {
                viewHolder.time.setBackgroundResource(R.drawable.visit_time_background_future);
            }
            viewHolder.status.setText(R.string.ready);
            viewHolder.status.setTextColor(Color.parseColor("#ffffff"));
            viewHolder.assignedDoc.setEllipsize(null);
        } else {
            viewHolder.assignedDoc.setEllipsize(TextUtils.TruncateAt.MIDDLE);

            // The checks run in this order and the first true flag wins. If none of the five flags
            // is true, the status text and colour are left as they were.
            if (appt.getVisit().getIsStatusPartiallyCompleted()) {
                viewHolder.status.setText(R.string.partially_completed);
                viewHolder.status.setTextColor(Color.parseColor("#FEFF9A"));
            } else if (appt.getVisit().getIsStatusInProgress()) {
                viewHolder.status.setText(R.string.in_progress);
                viewHolder.status.setTextColor(Color.parseColor("#19b5ff"));
            } else if (appt.getVisit().getIsStatusPaused()) {
                viewHolder.status.setText(R.string.paused);
                viewHolder.status.setTextColor(Color.parseColor("#9F9E9E"));
            } else if (appt.getVisit().getIsStatusCompleted()) {
                viewHolder.status.setText(R.string.completed);
                viewHolder.status.setTextColor(Color.parseColor("#5FF654"));
            } else if (appt.getVisit().getIsStatusCancelled()) {
                viewHolder.status.setText(R.string.cancelled);
                viewHolder.status.setTextColor(Color.parseColor("#F98084"));
            }
            viewHolder.time.setBackgroundResource(R.drawable.visit_time_background_visit_processed);
        }

        // The processed check comes first, so while the index is 0, the row at position 0 shows
        // the processed heading and the remaining-visits heading never appears.
        if (position == m_firstProcessedAppointmentIndex) {
            viewHolder.subHeading.setText(R.string.processed_visit);
            viewHolder.subheader.setVisibility(View.VISIBLE);
        }else if(position==0){
            // The heading embeds today's date from the device clock at bind time, formatted with
            // the pattern MMM dd, yyyy.
            viewHolder.subHeading.setText(getContext().getString(R.string.todays_remaining_visits,
                    new SimpleDateFormat("MMM dd, yyyy").format(
                            new java.sql.Date(System.currentTimeMillis())
                    )));
            viewHolder.subheader.setVisibility(View.VISIBLE);
        } else {
            viewHolder.subheader.setVisibility(View.GONE);
        }
        // Return the completed view to render on screen
        return convertView;
    }

    /**
     * Sets the index of the first processed appointment; the processed visits
     * subheading is shown at that position.
     */
    public void setFirstProcessedAppointmentIndex(int index) {
        // Only stores the index and does not refresh the list itself; rows already bound keep
        // their old subheading until they are bound again.
        m_firstProcessedAppointmentIndex = index;
    }

}
