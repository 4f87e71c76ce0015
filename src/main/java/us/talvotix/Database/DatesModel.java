/*
 * Keeps one row per movie per day, holding a RootId, a day key from the shared formatter, an
 * interest flag and a people count. The lookups either find one movie's row for a day or list a
 * day's rows ordered by count. Helpers convert a Date or epoch millis to the day key first, so
 * stored Date values must come from the same formatter.
 */
package us.talvotix.Database;

import android.provider.BaseColumns;
import android.text.TextUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

@Table(name = "DatesModel", id = BaseColumns._ID)
public class DatesModel extends Model {
	@Column(name = "RootId")
	private String rootId;
	@Column(name = "Interested")
	private boolean interested;
	@Column(name = "Date")
	private String date;
	@Column(name = "People")
	private int people;

	/**
	 * Captured once when the class loads. It is the same locked instance Constants hands out, so
	 * calls from several threads do not corrupt it.
	 */
	private static SimpleDateFormat simpleDateFormat = Constants.getSimpleDateFormat();

	public DatesModel(){}

	public int getPeople() {
		return people;
	}

	public void setPeople(int people) {
		this.people = people;
	}
	
	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getRootId() {
		return rootId;
	}

	public void setRootId(String rootId) {
		this.rootId = rootId;
	}

	public boolean isInterested() {
		return interested;
	}

	public void setInterested(boolean interested) {
		this.interested = interested;
	}

	/*
	ищем существующий объект для фильма на дату
	 */
	public static DatesModel getModelForMovie(String dateForFilm, String rootId){
		// If several rows match the day and movie, only one comes back; if none match, the result
		// is null.
		return new Select().
				from(DatesModel.class).
				where("Date = ?", dateForFilm).
				and("RootId = ?", rootId).
				executeSingle();
	}

	/*
	Получить все даты для конкретного дня
	 */
	public static List<DatesModel> getModelsForDate(String date){
		// Capped at 200 rows, most people first, so a day with more movies loses the least popular
		// ones.
		return new Select().
				from(DatesModel.class).
				where("Date = ?", date).
				orderBy("People DESC").
				limit(200).
				execute();
	}

	/**
	 * The millis become a day key in the default time zone, so a show late in the evening still
	 * maps to its local day.
	 */
	public static boolean isMovieInterested(String rootId, long date) {
		DatesModel datesModel = getModelForMovie(simpleDateFormat.format(new Date(date)), rootId);
		return datesModel != null && datesModel.isInterested();
	}
	
	/**
	 * True if any of the day's rows is marked interested. Only the 200 rows returned by
	 * getModelsForDate are checked.
	 */
	public static boolean getInterestedDay(Date start){
		String startD = simpleDateFormat.format(start);
		Boolean b = false;
		for (DatesModel model : getModelsForDate(startD)) {
			if(model!=null)
				if(model.isInterested())
					b = true;
		}
		return b;
	}
	
	public static boolean deleteAll() {
		new Delete().
				from(DatesModel.class).
				where("_id >= 0").
				execute();
		return true;
	}
	
	public static List<DatesModel> getAll() {
		return  new Select().
				from(DatesModel.class).
				where("_id >= 0").
				execute();
	}
	
	public static void removeModel(Long id) {
		new Delete().
				from(DatesModel.class).
				where("_id = " + id).
				execute();
	}

	public static boolean isPeopleInterested(String dateForFilm, String rootId){
		DatesModel dateModel = getModelForMovie(dateForFilm, rootId);
		return (dateModel != null && dateModel.getPeople() > 0);
	}
	
	/**
	 * An empty or null key deletes nothing, so a blank day never reaches the query.
	 */
	public static void deleteDay(String dateForFilm) {
		if(!TextUtils.isEmpty(dateForFilm)) {
			new Delete().
					from(DatesModel.class).
					where("Date = ?", dateForFilm).
					execute();
		}
	}
}
