/*
 * Lists sub-organizations with their sub-organization and user counts. Organizations and
 * statistics come in as two separate lists that may arrive in either order. Each setter replaces
 * its list and redraws, and getItem joins the two by organization id on every call.
 */
package collaboration.infrastructure.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import collaboration.infrastructure.directory.models.DirectoryOrganization;
import collaboration.infrastructure.directory.models.DirectoryOrganizationsStatistics;
import collaboration.infrastructure.ui.R;

import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * Sub-organizations with their counts; an organization's statistics are found by its id.
 */
public class GroupAdapter extends BaseAdapter {
    private final LayoutInflater _inflater;
    /**
     * Both lists start empty so the adapter can be attached before any data arrives.
     */
    private ArrayList<DirectoryOrganization> _organizations = new ArrayList<DirectoryOrganization>();
    private ArrayList<DirectoryOrganizationsStatistics> _statistics = new ArrayList<DirectoryOrganizationsStatistics>();

    public GroupAdapter(LayoutInflater inflater) {
        _inflater = inflater;
    }

    public void setOrganizationData(ArrayList<DirectoryOrganization> organizations) {
        // The caller's list is stored, not copied, so the adapter reads whatever that list holds
        // at draw time.
        _organizations = organizations;
        notifyDataSetChanged();
    }

    public void setStatisticsData(ArrayList<DirectoryOrganizationsStatistics> statistics) {
        _statistics = statistics;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return _organizations.size();
    }

    /**
     * An organization without statistics gets zero counts.
     */
    @Override
    public OrganizationAndStatistics getItem(int position) {
        OrganizationAndStatistics item = new OrganizationAndStatistics();
        item.directoryOrganization = _organizations.get(position);
        item.directoryOrganizationsStatistics = new DirectoryOrganizationsStatistics();
        // Each call scans the whole statistics list. With n organizations and m statistics,
        // drawing every row costs n times m comparisons, and if two entries share an id the later
        // one wins.
        for (DirectoryOrganizationsStatistics statistics : _statistics) {
            if (item.directoryOrganization.id.equals(statistics.organizationId)) {
                item.directoryOrganizationsStatistics = statistics;
            }
        }
        return item;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = _inflater.inflate(R.layout.group_item, parent, false);
        }
        // getItem supplies the counts, so a row drawn before the statistics arrive shows the
        // default counts.
        OrganizationAndStatistics item = getItem(position);
        ((TextView) convertView.findViewById(R.id.group_name)).setText(item.directoryOrganization.name);
        ((TextView) convertView.findViewById(R.id.group_count)).setText(MessageFormat.format(
                convertView.getResources().getString(R.string.group_counts),
                item.directoryOrganizationsStatistics.subOrganizationCount, item.directoryOrganizationsStatistics.userCount));
        return convertView;
    }

    /**
     * getItem builds a fresh pairing on each call, and the adapter does not keep it.
     */
    public static class OrganizationAndStatistics {
        public DirectoryOrganization directoryOrganization;
        public DirectoryOrganizationsStatistics directoryOrganizationsStatistics;
    }
}
