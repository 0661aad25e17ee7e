/*
 * Keeps a playback position per id in a Sugar ORM table. getPosition returns -1 when no row has
 * the id, so callers can tell an unknown id from position 0. The list form of savePosition updates
 * the first entry with that id or appends a new one, and saves in both cases so the list and the
 * table stay in step.
 */
package com.dradefen.classes;

import com.orm.SugarRecord;
import com.orm.dsl.Table;
import com.orm.dsl.Unique;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.List;

@Table
public class History extends SugarRecord
{
    @Unique
    public String _id;
    public long position;

    static public List<History> getList()
    {
        return Select.from(History.class).list();
    }
    static public long getPosition(String guid)
    {
        History history = Select.from(History.class)
                .where(Condition.prop("_id").eq(guid)).first();

        return history == null ? -1 : history.position;
    }
    static public void savePosition(String guid, int position)
    {
        History history = new History();
        history._id = guid;
        history.position = position;
        history.save();
    }
    static public void savePosition(List<History> histories, String guid, long position)
    {
        for (History history : histories)
        {
            if (history._id.equals(guid))
            {
                history.position = position;
                history.save();
                return;
            }
        }

        History history = new History();
        history._id = guid;
        history.position = position;
        histories.add(history);
        history.save();
    }
}
