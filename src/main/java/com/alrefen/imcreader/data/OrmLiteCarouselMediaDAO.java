/*
 * Singleton gateway to the CarouselMedia table, reached through the DatabaseHelper passed to init.
 * init must run before any other call, since each method gets the table's Dao from that helper.
 * Saves are upserts keyed on the delta value, and each query or delete catches SQLException,
 * prints it and carries on with a fallback result instead of throwing.
 */
package com.alrefen.imcreader.data;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class OrmLiteCarouselMediaDAO {
    private static OrmLiteCarouselMediaDAO instance = null;
    private DatabaseHelper databaseHelper;

    private OrmLiteCarouselMediaDAO() {
    }


    public static synchronized OrmLiteCarouselMediaDAO getInstance() {
        if (instance == null) {
            instance = new OrmLiteCarouselMediaDAO();
        }
        return instance;
    }

    public void init(DatabaseHelper databaseHelper) {
        this.databaseHelper = databaseHelper;
    }

    /**
     * A record counts as already stored when any row has the same delta; then update is used,
     * which ORMLite applies by the object's id field, and otherwise a new row is created. A null
     * argument writes nothing.
     */
    public void saveCarouselMedia(CarouselMedia cm) {
        try {
            Dao<CarouselMedia, Long> carouselMediaDao = databaseHelper.getCarouselMediaDao();

            if (cm != null) {
                CarouselMedia savedCM = getCarouselMedia(cm.getDelta());
                if (savedCM == null) {
                    carouselMediaDao.create(cm);
                } else {
                    carouselMediaDao.update(cm);
                }
            }
        } catch (SQLException s) {
            s.printStackTrace();
        }
    }

    /**
     * Items are saved one at a time, so an SQL failure on one item is printed and the rest are
     * still saved.
     */
    public void saveCarouselMedias(List<CarouselMedia> cms) {
        for (CarouselMedia cm : cms) {
            saveCarouselMedia(cm);
        }
    }


    public CarouselMedia getCarouselMedia(int delta) {
        CarouselMedia carouselMedia = null;

        try {
            Dao<CarouselMedia, Long> carouselMediaDao = databaseHelper.getCarouselMediaDao();
            List<CarouselMedia> carouselMediaList = carouselMediaDao.queryForEq("delta", delta);

            if (carouselMediaList.size() > 0) {
                carouselMedia = carouselMediaList.get(0);
            }
        } catch (SQLException s) {
            s.printStackTrace();
        }

        return carouselMedia;
    }

    public List<CarouselMedia> getAllCarouselMedia() {
        // Starts as an empty list, so a failed query returns an empty list rather than null.
        List<CarouselMedia> carouselMedia = new ArrayList<CarouselMedia>();

        try {

            Dao<CarouselMedia, Long> carouselMediaDao = databaseHelper.getCarouselMediaDao();
            carouselMedia = carouselMediaDao.queryForAll();

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return carouselMedia;
    }

    public void deleteAllCarouselMedia() {
        try {
            Dao<CarouselMedia, Long> carouselMediaDao = databaseHelper.getCarouselMediaDao();
            DeleteBuilder<CarouselMedia, Long> deleteBuilder = carouselMediaDao.deleteBuilder();
            // A DeleteBuilder with no where clause removes every row in the table.
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public int carouselMediaCount(){
        // Counts by loading every row into memory.
        return getAllCarouselMedia().size();
    }

}
