/*
 * Reads and writes four SQLite tables through Room's androidx classes. SearchNote and
 * SearchNotePage rows are inserted, updated and queried here, CrashPage rows are inserted,
 * updated, deleted and queried by pid, and SearchPage rows are only listed and deleted. The
 * constructor builds one reusable statement adapter per table and write kind. Each write method
 * runs its adapter inside a transaction on the shared RoomDatabase, so a call that passes several
 * entities is stored all or nothing. Each read method binds its arguments into a RoomSQLiteQuery,
 * copies the cursor into new entity objects column by column, and then closes the cursor and
 * releases the query in a finally block. Booleans are stored as 1/0 integers, and a null argument
 * bound into an equality or LIKE filter matches no row.
 */
package app.search;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements AppDao with adapters that are created once and reused on every write call, while each
 * read method builds a fresh query for each call.
 */
public final class SearchDaoImpl implements AppDao {
  /**
   * The database that every adapter and query runs against; the transactions begun on it by the
   * write methods cover every statement an adapter executes during that call.
   */
  public final RoomDatabase __db;

  /**
   * Inserts notes with INSERT OR ABORT, so a constraint conflict raises an exception instead of
   * replacing the existing row.
   */
  public final EntityInsertionAdapter<SearchNote> __insertionAdapterOfSearchNote;

  /**
   * Inserts note pages; its SQL turns an id of 0 into NULL before storing (see the constructor).
   */
  public final EntityInsertionAdapter<SearchNotePage> __insertionAdapterOfSearchNotePage;

  /**
   * Inserts crash records; the six bound values come straight from the entity's getters.
   */
  public final EntityInsertionAdapter<CrashPage> __insertionAdapterOfCrashPage;

  /**
   * Deletes the note row whose nid equals the entity's nid; it reads no other field of the entity.
   */
  public final EntityDeletionOrUpdateAdapter<SearchNote> __deletionAdapterOfSearchNote;

  /**
   * Deletes a note-page row by its numeric id alone.
   */
  public final EntityDeletionOrUpdateAdapter<SearchNotePage> __deletionAdapterOfSearchNotePage;

  /**
   * Deletes SearchPage rows by pid; this class has no insert or update path for that table.
   */
  public final EntityDeletionOrUpdateAdapter<SearchPage> __deletionAdapterOfSearchPage;

  /**
   * Deletes crash records by pid; it ignores the passed entity's counters and nid.
   */
  public final EntityDeletionOrUpdateAdapter<CrashPage> __deletionAdapterOfCrashPage;

  /**
   * Rewrites every SearchNote column of the row whose nid matches the entity's nid.
   */
  public final EntityDeletionOrUpdateAdapter<SearchNote> __updateAdapterOfSearchNote;

  /**
   * Rewrites every note-page column of the row whose id matches the entity's id.
   */
  public final EntityDeletionOrUpdateAdapter<SearchNotePage> __updateAdapterOfSearchNotePage;

  /**
   * Rewrites every crash-record column of the row whose pid matches the entity's pid.
   */
  public final EntityDeletionOrUpdateAdapter<CrashPage> __updateAdapterOfCrashPage;

  /**
   * Each adapter pairs an SQL string from createQuery() with a bind() that fills its placeholders
   * from one entity. bind() must fill exactly as many slots as the string has question marks.
   */
  public SearchDaoImpl(final RoomDatabase __db) {
    // Keeps the database for the transaction and query methods below; each adapter receives the
    // same instance through the constructor parameter.
    this.__db = __db;
    // Placeholders 1 to 7 follow the column list nid, path, usn, date, name, catalog, delete, so
    // bind() must fill them in that exact order.
    this.__insertionAdapterOfSearchNote = new EntityInsertionAdapter<SearchNote>(__db) {
      @Override
      public String createQuery() {
        // Backticks quote every identifier, which lets a column be named delete even though that
        // word is an SQL keyword. OR ABORT makes a conflicting row fail with an exception, and the
        // caller's transaction then rolls back the rows already written in the same call.
        return "INSERT OR ABORT INTO `SearchNote` (`nid`,`path`,`usn`,`date`,`name`,`catalog`,`delete`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final SearchNote entity) {
        // Each nullable string gets its own bindNull branch, because the framework statement
        // rejects a null passed to bindString; a null field therefore becomes SQL NULL.
        if (entity.getNid() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getNid());
        }
        if (entity.getPath() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getPath());
        }
        // usn and date are primitive longs, so they cannot be null and need no NULL branch.
        statement.bindLong(3, entity.getUsn());
        statement.bindLong(4, entity.getDate());
        if (entity.getName() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getName());
        }
        if (entity.getCatalog() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getCatalog());
        }
        // The boolean is stored as an integer, true as 1 and false as 0; the readers below turn
        // any nonzero value back into true.
        final int _tmp = entity.getDeleted() ? 1 : 0;
        statement.bindLong(7, _tmp);
      }
    };
    // Note pages use the same pattern with 16 placeholders, and their order must match the 16
    // listed columns one for one.
    this.__insertionAdapterOfSearchNotePage = new EntityInsertionAdapter<SearchNotePage>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) stores NULL in place of an id of 0, so a page whose id was never set is not
        // written with the literal key 0. Any other id, for example 42, is stored unchanged.
        return "INSERT OR ABORT INTO `SearchNotePage` (`id`,`pid`,`nid`,`path`,`usn`,`date`,`hwocr`,`hwusn`,`pdfocr`,`text`,`textusn`,`image`,`imageusn`,`name`,`hasText`,`delete`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final SearchNotePage entity) {
        // The id is a primitive, so an unset id arrives here as 0 and is replaced by the nullif in
        // the SQL, while any nonzero id is kept as given.
        statement.bindLong(1, entity.getId());
        if (entity.getPid() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getPid());
        }
        if (entity.getNid() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getNid());
        }
        if (entity.getPath() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getPath());
        }
        statement.bindLong(5, entity.getUsn());
        statement.bindLong(6, entity.getDate());
        if (entity.getHwOcr() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getHwOcr());
        }
        // hwusn, textusn and imageusn are primitive longs and are bound directly without a NULL
        // branch.
        statement.bindLong(8, entity.getHwUsn());
        if (entity.getPdfOcr() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getPdfOcr());
        }
        if (entity.getText() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getText());
        }
        statement.bindLong(11, entity.getTextUsn());
        if (entity.getImage() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getImage());
        }
        statement.bindLong(13, entity.getImageUsn());
        if (entity.getName() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getName());
        }
        // hasText is an int field and is bound as it is, unlike delete, which the next line
        // converts from a boolean.
        statement.bindLong(15, entity.getHasText());
        final int _tmp = entity.getDeleted() ? 1 : 0;
        statement.bindLong(16, _tmp);
      }
    };
    // Crash records use six placeholders in the column order pid, nid, hwusn, pdfusn, hwcount,
    // pdfcount.
    this.__insertionAdapterOfCrashPage = new EntityInsertionAdapter<CrashPage>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `CrashPage` (`pid`,`nid`,`hwusn`,`pdfusn`,`hwcount`,`pdfcount`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final CrashPage entity) {
        // pid and nid are the only nullable crash-record fields, so only they get NULL branches.
        if (entity.getPid() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getPid());
        }
        if (entity.getNid() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getNid());
        }
        // All four counters are primitives and are bound directly.
        statement.bindLong(3, entity.getHwUsn());
        statement.bindLong(4, entity.getPdfUsn());
        statement.bindLong(5, entity.getHwCount());
        statement.bindLong(6, entity.getPdfCount());
      }
    };
    // Delete adapters bind only the key named in their WHERE clause. A null nid binds NULL, and
    // because nid = NULL is never true in SQL, nothing is deleted and no error is raised.
    this.__deletionAdapterOfSearchNote = new EntityDeletionOrUpdateAdapter<SearchNote>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `SearchNote` WHERE `nid` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final SearchNote entity) {
        if (entity.getNid() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getNid());
        }
      }
    };
    // Pages are deleted by numeric id; id 0 matches only a row that really holds 0, which the
    // insert adapter above never writes.
    this.__deletionAdapterOfSearchNotePage = new EntityDeletionOrUpdateAdapter<SearchNotePage>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `SearchNotePage` WHERE `id` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final SearchNotePage entity) {
        statement.bindLong(1, entity.getId());
      }
    };
    // SearchPage rows are only removed here, one pid per call.
    this.__deletionAdapterOfSearchPage = new EntityDeletionOrUpdateAdapter<SearchPage>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `SearchPage` WHERE `pid` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final SearchPage entity) {
        if (entity.getPid() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getPid());
        }
      }
    };
    // Crash records are removed by exact string match on pid; the other fields of the entity do
    // not narrow the match.
    this.__deletionAdapterOfCrashPage = new EntityDeletionOrUpdateAdapter<CrashPage>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `CrashPage` WHERE `pid` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final CrashPage entity) {
        if (entity.getPid() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getPid());
        }
      }
    };
    // The update binds eight values: seven SET values and, last, the nid again for the WHERE
    // clause. Because nid is set to the same value it is matched on, this adapter keeps the key
    // and cannot rename a note.
    this.__updateAdapterOfSearchNote = new EntityDeletionOrUpdateAdapter<SearchNote>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `SearchNote` SET `nid` = ?,`path` = ?,`usn` = ?,`date` = ?,`name` = ?,`catalog` = ?,`delete` = ? WHERE `nid` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final SearchNote entity) {
        if (entity.getNid() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getNid());
        }
        if (entity.getPath() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getPath());
        }
        statement.bindLong(3, entity.getUsn());
        statement.bindLong(4, entity.getDate());
        if (entity.getName() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getName());
        }
        if (entity.getCatalog() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getCatalog());
        }
        final int _tmp = entity.getDeleted() ? 1 : 0;
        statement.bindLong(7, _tmp);
        // Slot 8, the WHERE key, comes from the same getter as slot 1, so the updated row is the
        // one whose nid the entity already carries. A null nid matches no row, so the update
        // changes nothing.
        if (entity.getNid() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getNid());
        }
      }
    };
    // Seventeen slots in total: sixteen SET values and then the id again for WHERE `id` = ?.
    this.__updateAdapterOfSearchNotePage = new EntityDeletionOrUpdateAdapter<SearchNotePage>(__db) {
      @Override
      public String createQuery() {
        // Unlike the insert, this SQL binds id without nullif, so an entity whose id is 0 updates
        // only a row whose id is actually 0.
        return "UPDATE OR ABORT `SearchNotePage` SET `id` = ?,`pid` = ?,`nid` = ?,`path` = ?,`usn` = ?,`date` = ?,`hwocr` = ?,`hwusn` = ?,`pdfocr` = ?,`text` = ?,`textusn` = ?,`image` = ?,`imageusn` = ?,`name` = ?,`hasText` = ?,`delete` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final SearchNotePage entity) {
        statement.bindLong(1, entity.getId());
        if (entity.getPid() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getPid());
        }
        if (entity.getNid() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getNid());
        }
        if (entity.getPath() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getPath());
        }
        statement.bindLong(5, entity.getUsn());
        statement.bindLong(6, entity.getDate());
        if (entity.getHwOcr() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getHwOcr());
        }
        statement.bindLong(8, entity.getHwUsn());
        if (entity.getPdfOcr() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getPdfOcr());
        }
        if (entity.getText() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getText());
        }
        statement.bindLong(11, entity.getTextUsn());
        if (entity.getImage() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getImage());
        }
        statement.bindLong(13, entity.getImageUsn());
        if (entity.getName() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getName());
        }
        statement.bindLong(15, entity.getHasText());
        final int _tmp = entity.getDeleted() ? 1 : 0;
        statement.bindLong(16, _tmp);
        // The WHERE id comes from the same getId() as slot 1, so each page is matched by the id it
        // currently holds.
        statement.bindLong(17, entity.getId());
      }
    };
    // Seven slots in total: six SET values and then the pid again for the WHERE clause.
    this.__updateAdapterOfCrashPage = new EntityDeletionOrUpdateAdapter<CrashPage>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `CrashPage` SET `pid` = ?,`nid` = ?,`hwusn` = ?,`pdfusn` = ?,`hwcount` = ?,`pdfcount` = ? WHERE `pid` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final CrashPage entity) {
        if (entity.getPid() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getPid());
        }
        if (entity.getNid() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getNid());
        }
        statement.bindLong(3, entity.getHwUsn());
        statement.bindLong(4, entity.getPdfUsn());
        statement.bindLong(5, entity.getHwCount());
        statement.bindLong(6, entity.getPdfCount());
        // This is the same pid as slot 1; a null pid updates nothing, because pid = NULL matches
        // no row.
        if (entity.getPid() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getPid());
        }
      }
    };
  }

  /**
   * No type converters are needed, because every column maps to a String, a long, an int or a
   * boolean that this class converts by hand.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  /**
   * Every write method uses the same shape. setTransactionSuccessful() is reached only when the adapter call returns
   * normally, and endTransaction() runs in the finally block on every path, including when the adapter
   * throws.
   */
  @Override
  public void deleteCrashPage(final CrashPage page) {
    // Fails fast if called from inside a suspending (coroutine) transaction on this database,
    // which a blocking call like this one must not join; every other method repeats this check
    // before touching the database.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle() runs the DELETE once for this entity and returns the number of rows removed,
      // which is discarded here. A pid with no matching row deletes zero rows without raising an
      // error.
      __deletionAdapterOfCrashPage.handle(page);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertCrashPages(final CrashPage... crashPages) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // insert() binds and runs the INSERT once per element, in array order. If element 2 of 3
      // conflicts, the exception skips setTransactionSuccessful, so element 1 is rolled back as
      // well. An empty array inserts nothing and commits an empty transaction.
      __insertionAdapterOfCrashPage.insert(crashPages);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<SearchPage> getSearchPages() {
    // SELECT * works because the columns are found by name below, not by position. SQLite treats
    // table names without case, so searchPage refers to the SearchPage table.
    final String _sql = "SELECT * FROM searchPage";
    // acquire() takes the SQL and its placeholder count, which is 0 here; the query object must be
    // released exactly once, and the finally block does that.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // The read runs without a cancellation signal and outside any transaction started by this
    // method.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Each column index is looked up once, before the loop; a missing column throws here, before
      // any row is read into the wrong field.
      final int _cursorIndexOfPid = CursorUtil.getColumnIndexOrThrow(_cursor, "pid");
      final int _cursorIndexOfNid = CursorUtil.getColumnIndexOrThrow(_cursor, "nid");
      final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
      final int _cursorIndexOfUsn = CursorUtil.getColumnIndexOrThrow(_cursor, "usn");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfHwocr = CursorUtil.getColumnIndexOrThrow(_cursor, "hwocr");
      final int _cursorIndexOfHwusn = CursorUtil.getColumnIndexOrThrow(_cursor, "hwusn");
      final int _cursorIndexOfPdfocr = CursorUtil.getColumnIndexOrThrow(_cursor, "pdfocr");
      final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
      final int _cursorIndexOfTextusn = CursorUtil.getColumnIndexOrThrow(_cursor, "textusn");
      final int _cursorIndexOfImage = CursorUtil.getColumnIndexOrThrow(_cursor, "image");
      final int _cursorIndexOfImageusn = CursorUtil.getColumnIndexOrThrow(_cursor, "imageusn");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfHasText = CursorUtil.getColumnIndexOrThrow(_cursor, "hasText");
      final int _cursorIndexOfDelete = CursorUtil.getColumnIndexOrThrow(_cursor, "delete");
      // getCount() sizes the list to the exact number of rows, so adding the rows never makes it
      // grow.
      final List<SearchPage> _result = new ArrayList<SearchPage>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final SearchPage _item;
        final String _tmpPid;
        // Text columns are checked with isNull first, so that SQL NULL becomes a Java null and is
        // never passed through getString.
        if (_cursor.isNull(_cursorIndexOfPid)) {
          _tmpPid = null;
        } else {
          _tmpPid = _cursor.getString(_cursorIndexOfPid);
        }
        final String _tmpNid;
        if (_cursor.isNull(_cursorIndexOfNid)) {
          _tmpNid = null;
        } else {
          _tmpNid = _cursor.getString(_cursorIndexOfNid);
        }
        final String _tmpPath;
        if (_cursor.isNull(_cursorIndexOfPath)) {
          _tmpPath = null;
        } else {
          _tmpPath = _cursor.getString(_cursorIndexOfPath);
        }
        // Numeric columns are read without a NULL check, to match the entity's primitive fields.
        final long _tmpUsn;
        _tmpUsn = _cursor.getLong(_cursorIndexOfUsn);
        final long _tmpDate;
        _tmpDate = _cursor.getLong(_cursorIndexOfDate);
        final String _tmpHwocr;
        if (_cursor.isNull(_cursorIndexOfHwocr)) {
          _tmpHwocr = null;
        } else {
          _tmpHwocr = _cursor.getString(_cursorIndexOfHwocr);
        }
        final long _tmpHwusn;
        _tmpHwusn = _cursor.getLong(_cursorIndexOfHwusn);
        final String _tmpPdfocr;
        if (_cursor.isNull(_cursorIndexOfPdfocr)) {
          _tmpPdfocr = null;
        } else {
          _tmpPdfocr = _cursor.getString(_cursorIndexOfPdfocr);
        }
        final String _tmpText;
        if (_cursor.isNull(_cursorIndexOfText)) {
          _tmpText = null;
        } else {
          _tmpText = _cursor.getString(_cursorIndexOfText);
        }
        final long _tmpTextusn;
        _tmpTextusn = _cursor.getLong(_cursorIndexOfTextusn);
        final String _tmpImage;
        if (_cursor.isNull(_cursorIndexOfImage)) {
          _tmpImage = null;
        } else {
          _tmpImage = _cursor.getString(_cursorIndexOfImage);
        }
        final long _tmpImageusn;
        _tmpImageusn = _cursor.getLong(_cursorIndexOfImageusn);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final int _tmpHasText;
        _tmpHasText = _cursor.getInt(_cursorIndexOfHasText);
        final boolean _tmpDelete;
        final int _tmp;
        // delete is read as an int: 0 means false and any other value, such as 1 or 2, means true.
        _tmp = _cursor.getInt(_cursorIndexOfDelete);
        _tmpDelete = _tmp != 0;
        // The constructor's parameter order, not the cursor's column order, decides which value
        // goes into which field; swapping two String arguments would still compile but would
        // silently mix the fields.
        _item = new SearchPage(_tmpPid,_tmpNid,_tmpPath,_tmpUsn,_tmpDate,_tmpHwocr,_tmpHwusn,_tmpPdfocr,_tmpText,_tmpTextusn,_tmpImage,_tmpImageusn,_tmpName,_tmpHasText,_tmpDelete);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed before the query is released, and both steps run even when reading a
      // row throws, so neither is leaked.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void insertSearchNotePages(final SearchNotePage... pages) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The same all-or-nothing rule as insertCrashPages applies, and any page whose id is 0 gets
      // a NULL id through the nullif in the SQL.
      __insertionAdapterOfSearchNotePage.insert(pages);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<CrashPage> getCrashPages(final String pid) {
    // Matches pid exactly and returns every crash record stored under it; the list is empty when
    // no row matches or when pid is null.
    final String _sql = "SELECT * FROM crashPage WHERE pid = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    if (pid == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, pid);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfPid = CursorUtil.getColumnIndexOrThrow(_cursor, "pid");
      final int _cursorIndexOfNid = CursorUtil.getColumnIndexOrThrow(_cursor, "nid");
      final int _cursorIndexOfHwusn = CursorUtil.getColumnIndexOrThrow(_cursor, "hwusn");
      final int _cursorIndexOfPdfusn = CursorUtil.getColumnIndexOrThrow(_cursor, "pdfusn");
      final int _cursorIndexOfHwcount = CursorUtil.getColumnIndexOrThrow(_cursor, "hwcount");
      final int _cursorIndexOfPdfcount = CursorUtil.getColumnIndexOrThrow(_cursor, "pdfcount");
      final List<CrashPage> _result = new ArrayList<CrashPage>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final CrashPage _item;
        final String _tmpPid;
        if (_cursor.isNull(_cursorIndexOfPid)) {
          _tmpPid = null;
        } else {
          _tmpPid = _cursor.getString(_cursorIndexOfPid);
        }
        final String _tmpNid;
        if (_cursor.isNull(_cursorIndexOfNid)) {
          _tmpNid = null;
        } else {
          _tmpNid = _cursor.getString(_cursorIndexOfNid);
        }
        final long _tmpHwusn;
        _tmpHwusn = _cursor.getLong(_cursorIndexOfHwusn);
        final long _tmpPdfusn;
        _tmpPdfusn = _cursor.getLong(_cursorIndexOfPdfusn);
        final long _tmpHwcount;
        _tmpHwcount = _cursor.getLong(_cursorIndexOfHwcount);
        final long _tmpPdfcount;
        _tmpPdfcount = _cursor.getLong(_cursorIndexOfPdfcount);
        // The constructor order pid, nid, hwusn, pdfusn, hwcount, pdfcount is the same as the
        // column order of the insert SQL.
        _item = new CrashPage(_tmpPid,_tmpNid,_tmpHwusn,_tmpPdfusn,_tmpHwcount,_tmpPdfcount);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<SearchNotePage> getSearchNotePages(final String key) {
    // The key is used as a LIKE pattern on three text columns, so callers must add their own
    // wildcards. For example, "%cat%" matches a page whose hwocr, pdfocr or text contains cat
    // anywhere, while a plain "cat" matches only a column equal to cat, ignoring case for ASCII
    // under SQLite's default LIKE. A NULL column never matches.
    final String _sql = "SELECT * FROM searchNotePage WHERE (searchNotePage.hwocr LIKE ? OR searchNotePage.pdfocr LIKE ? OR searchNotePage.text LIKE ?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    // The same key is bound to all three placeholders. A null key makes every LIKE give NULL, so
    // the query returns an empty list.
    if (key == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, key);
    }
    if (key == null) {
      _statement.bindNull(2);
    } else {
      _statement.bindString(2, key);
    }
    if (key == null) {
      _statement.bindNull(3);
    } else {
      _statement.bindString(3, key);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfPid = CursorUtil.getColumnIndexOrThrow(_cursor, "pid");
      final int _cursorIndexOfNid = CursorUtil.getColumnIndexOrThrow(_cursor, "nid");
      final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
      final int _cursorIndexOfUsn = CursorUtil.getColumnIndexOrThrow(_cursor, "usn");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfHwocr = CursorUtil.getColumnIndexOrThrow(_cursor, "hwocr");
      final int _cursorIndexOfHwusn = CursorUtil.getColumnIndexOrThrow(_cursor, "hwusn");
      final int _cursorIndexOfPdfocr = CursorUtil.getColumnIndexOrThrow(_cursor, "pdfocr");
      final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
      final int _cursorIndexOfTextusn = CursorUtil.getColumnIndexOrThrow(_cursor, "textusn");
      final int _cursorIndexOfImage = CursorUtil.getColumnIndexOrThrow(_cursor, "image");
      final int _cursorIndexOfImageusn = CursorUtil.getColumnIndexOrThrow(_cursor, "imageusn");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfHasText = CursorUtil.getColumnIndexOrThrow(_cursor, "hasText");
      final int _cursorIndexOfDelete = CursorUtil.getColumnIndexOrThrow(_cursor, "delete");
      final List<SearchNotePage> _result = new ArrayList<SearchNotePage>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final SearchNotePage _item;
        final int _tmpId;
        // id is read with getInt to match SearchNotePage's int id field.
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final String _tmpPid;
        if (_cursor.isNull(_cursorIndexOfPid)) {
          _tmpPid = null;
        } else {
          _tmpPid = _cursor.getString(_cursorIndexOfPid);
        }
        final String _tmpNid;
        if (_cursor.isNull(_cursorIndexOfNid)) {
          _tmpNid = null;
        } else {
          _tmpNid = _cursor.getString(_cursorIndexOfNid);
        }
        final String _tmpPath;
        if (_cursor.isNull(_cursorIndexOfPath)) {
          _tmpPath = null;
        } else {
          _tmpPath = _cursor.getString(_cursorIndexOfPath);
        }
        final long _tmpUsn;
        _tmpUsn = _cursor.getLong(_cursorIndexOfUsn);
        final long _tmpDate;
        _tmpDate = _cursor.getLong(_cursorIndexOfDate);
        final String _tmpHwocr;
        if (_cursor.isNull(_cursorIndexOfHwocr)) {
          _tmpHwocr = null;
        } else {
          _tmpHwocr = _cursor.getString(_cursorIndexOfHwocr);
        }
        final long _tmpHwusn;
        _tmpHwusn = _cursor.getLong(_cursorIndexOfHwusn);
        final String _tmpPdfocr;
        if (_cursor.isNull(_cursorIndexOfPdfocr)) {
          _tmpPdfocr = null;
        } else {
          _tmpPdfocr = _cursor.getString(_cursorIndexOfPdfocr);
        }
        final String _tmpText;
        if (_cursor.isNull(_cursorIndexOfText)) {
          _tmpText = null;
        } else {
          _tmpText = _cursor.getString(_cursorIndexOfText);
        }
        final long _tmpTextusn;
        _tmpTextusn = _cursor.getLong(_cursorIndexOfTextusn);
        final String _tmpImage;
        if (_cursor.isNull(_cursorIndexOfImage)) {
          _tmpImage = null;
        } else {
          _tmpImage = _cursor.getString(_cursorIndexOfImage);
        }
        final long _tmpImageusn;
        _tmpImageusn = _cursor.getLong(_cursorIndexOfImageusn);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final int _tmpHasText;
        _tmpHasText = _cursor.getInt(_cursorIndexOfHasText);
        final boolean _tmpDelete;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfDelete);
        _tmpDelete = _tmp != 0;
        // Sixteen values in SearchNotePage's constructor order, starting with id, which the
        // SearchPage constructor above does not take.
        _item = new SearchNotePage(_tmpId,_tmpPid,_tmpNid,_tmpPath,_tmpUsn,_tmpDate,_tmpHwocr,_tmpHwusn,_tmpPdfocr,_tmpText,_tmpTextusn,_tmpImage,_tmpImageusn,_tmpName,_tmpHasText,_tmpDelete);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void insertSearchNotes(final SearchNote... notes) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All notes are inserted in array order under one transaction; a conflict on any note rolls
      // back the notes already inserted in this call.
      __insertionAdapterOfSearchNote.insert(notes);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateSearchNotes(final SearchNote... notes) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Unlike the insert methods, updates go through the adapter's handleMultiple() rather than insert(), on the
      // same adapter type that deletes use.
      __updateAdapterOfSearchNote.handleMultiple(notes);
      // This line is reached only if every note's UPDATE ran. Notes whose nid matches no row count
      // as zero updated rows, not as failures.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<SearchNotePage> getSearchNotePagesForNote(final String nid, final String pid) {
    // Placeholder 1 is pid and placeholder 2 is nid, the reverse of the method's parameter order;
    // the binds below follow the SQL, not the signature.
    final String _sql = "SELECT * FROM searchNotePage WHERE pid = ? AND nid = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    if (pid == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, pid);
    }
    if (nid == null) {
      _statement.bindNull(2);
    } else {
      _statement.bindString(2, nid);
    }
    __db.assertNotSuspendingTransaction();
    // For the same arguments this returns the same rows as getSearchNotePagesForPid, because both
    // require pid and nid to match; the list is empty when either argument is null.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfPid = CursorUtil.getColumnIndexOrThrow(_cursor, "pid");
      final int _cursorIndexOfNid = CursorUtil.getColumnIndexOrThrow(_cursor, "nid");
      final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
      final int _cursorIndexOfUsn = CursorUtil.getColumnIndexOrThrow(_cursor, "usn");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfHwocr = CursorUtil.getColumnIndexOrThrow(_cursor, "hwocr");
      final int _cursorIndexOfHwusn = CursorUtil.getColumnIndexOrThrow(_cursor, "hwusn");
      final int _cursorIndexOfPdfocr = CursorUtil.getColumnIndexOrThrow(_cursor, "pdfocr");
      final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
      final int _cursorIndexOfTextusn = CursorUtil.getColumnIndexOrThrow(_cursor, "textusn");
      final int _cursorIndexOfImage = CursorUtil.getColumnIndexOrThrow(_cursor, "image");
      final int _cursorIndexOfImageusn = CursorUtil.getColumnIndexOrThrow(_cursor, "imageusn");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfHasText = CursorUtil.getColumnIndexOrThrow(_cursor, "hasText");
      final int _cursorIndexOfDelete = CursorUtil.getColumnIndexOrThrow(_cursor, "delete");
      // Each matching row becomes one SearchNotePage, read exactly as in getSearchNotePages above.
      final List<SearchNotePage> _result = new ArrayList<SearchNotePage>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final SearchNotePage _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final String _tmpPid;
        if (_cursor.isNull(_cursorIndexOfPid)) {
          _tmpPid = null;
        } else {
          _tmpPid = _cursor.getString(_cursorIndexOfPid);
        }
        final String _tmpNid;
        if (_cursor.isNull(_cursorIndexOfNid)) {
          _tmpNid = null;
        } else {
          _tmpNid = _cursor.getString(_cursorIndexOfNid);
        }
        final String _tmpPath;
        if (_cursor.isNull(_cursorIndexOfPath)) {
          _tmpPath = null;
        } else {
          _tmpPath = _cursor.getString(_cursorIndexOfPath);
        }
        final long _tmpUsn;
        _tmpUsn = _cursor.getLong(_cursorIndexOfUsn);
        final long _tmpDate;
        _tmpDate = _cursor.getLong(_cursorIndexOfDate);
        final String _tmpHwocr;
        if (_cursor.isNull(_cursorIndexOfHwocr)) {
          _tmpHwocr = null;
        } else {
          _tmpHwocr = _cursor.getString(_cursorIndexOfHwocr);
        }
        final long _tmpHwusn;
        _tmpHwusn = _cursor.getLong(_cursorIndexOfHwusn);
        final String _tmpPdfocr;
        if (_cursor.isNull(_cursorIndexOfPdfocr)) {
          _tmpPdfocr = null;
        } else {
          _tmpPdfocr = _cursor.getString(_cursorIndexOfPdfocr);
        }
        final String _tmpText;
        if (_cursor.isNull(_cursorIndexOfText)) {
          _tmpText = null;
        } else {
          _tmpText = _cursor.getString(_cursorIndexOfText);
        }
        final long _tmpTextusn;
        _tmpTextusn = _cursor.getLong(_cursorIndexOfTextusn);
        final String _tmpImage;
        if (_cursor.isNull(_cursorIndexOfImage)) {
          _tmpImage = null;
        } else {
          _tmpImage = _cursor.getString(_cursorIndexOfImage);
        }
        final long _tmpImageusn;
        _tmpImageusn = _cursor.getLong(_cursorIndexOfImageusn);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final int _tmpHasText;
        _tmpHasText = _cursor.getInt(_cursorIndexOfHasText);
        final boolean _tmpDelete;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfDelete);
        _tmpDelete = _tmp != 0;
        _item = new SearchNotePage(_tmpId,_tmpPid,_tmpNid,_tmpPath,_tmpUsn,_tmpDate,_tmpHwocr,_tmpHwusn,_tmpPdfocr,_tmpText,_tmpTextusn,_tmpImage,_tmpImageusn,_tmpName,_tmpHasText,_tmpDelete);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<SearchNotePage> getSearchNotePagesForPid(final String nid, final String pid) {
    // Here placeholder 1 is nid and placeholder 2 is pid, which matches this method's parameter
    // order.
    final String _sql = "SELECT * FROM searchNotePage WHERE nid = ? AND pid = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    if (nid == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, nid);
    }
    if (pid == null) {
      _statement.bindNull(2);
    } else {
      _statement.bindString(2, pid);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfPid = CursorUtil.getColumnIndexOrThrow(_cursor, "pid");
      final int _cursorIndexOfNid = CursorUtil.getColumnIndexOrThrow(_cursor, "nid");
      final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
      final int _cursorIndexOfUsn = CursorUtil.getColumnIndexOrThrow(_cursor, "usn");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfHwocr = CursorUtil.getColumnIndexOrThrow(_cursor, "hwocr");
      final int _cursorIndexOfHwusn = CursorUtil.getColumnIndexOrThrow(_cursor, "hwusn");
      final int _cursorIndexOfPdfocr = CursorUtil.getColumnIndexOrThrow(_cursor, "pdfocr");
      final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
      final int _cursorIndexOfTextusn = CursorUtil.getColumnIndexOrThrow(_cursor, "textusn");
      final int _cursorIndexOfImage = CursorUtil.getColumnIndexOrThrow(_cursor, "image");
      final int _cursorIndexOfImageusn = CursorUtil.getColumnIndexOrThrow(_cursor, "imageusn");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfHasText = CursorUtil.getColumnIndexOrThrow(_cursor, "hasText");
      final int _cursorIndexOfDelete = CursorUtil.getColumnIndexOrThrow(_cursor, "delete");
      // This row-to-entity copy is the same as in getSearchNotePagesForNote, so any schema change
      // must be made in all three note-page readers.
      final List<SearchNotePage> _result = new ArrayList<SearchNotePage>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final SearchNotePage _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final String _tmpPid;
        if (_cursor.isNull(_cursorIndexOfPid)) {
          _tmpPid = null;
        } else {
          _tmpPid = _cursor.getString(_cursorIndexOfPid);
        }
        final String _tmpNid;
        if (_cursor.isNull(_cursorIndexOfNid)) {
          _tmpNid = null;
        } else {
          _tmpNid = _cursor.getString(_cursorIndexOfNid);
        }
        final String _tmpPath;
        if (_cursor.isNull(_cursorIndexOfPath)) {
          _tmpPath = null;
        } else {
          _tmpPath = _cursor.getString(_cursorIndexOfPath);
        }
        final long _tmpUsn;
        _tmpUsn = _cursor.getLong(_cursorIndexOfUsn);
        final long _tmpDate;
        _tmpDate = _cursor.getLong(_cursorIndexOfDate);
        final String _tmpHwocr;
        if (_cursor.isNull(_cursorIndexOfHwocr)) {
          _tmpHwocr = null;
        } else {
          _tmpHwocr = _cursor.getString(_cursorIndexOfHwocr);
        }
        final long _tmpHwusn;
        _tmpHwusn = _cursor.getLong(_cursorIndexOfHwusn);
        final String _tmpPdfocr;
        if (_cursor.isNull(_cursorIndexOfPdfocr)) {
          _tmpPdfocr = null;
        } else {
          _tmpPdfocr = _cursor.getString(_cursorIndexOfPdfocr);
        }
        final String _tmpText;
        if (_cursor.isNull(_cursorIndexOfText)) {
          _tmpText = null;
        } else {
          _tmpText = _cursor.getString(_cursorIndexOfText);
        }
        final long _tmpTextusn;
        _tmpTextusn = _cursor.getLong(_cursorIndexOfTextusn);
        final String _tmpImage;
        if (_cursor.isNull(_cursorIndexOfImage)) {
          _tmpImage = null;
        } else {
          _tmpImage = _cursor.getString(_cursorIndexOfImage);
        }
        final long _tmpImageusn;
        _tmpImageusn = _cursor.getLong(_cursorIndexOfImageusn);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final int _tmpHasText;
        _tmpHasText = _cursor.getInt(_cursorIndexOfHasText);
        final boolean _tmpDelete;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfDelete);
        _tmpDelete = _tmp != 0;
        _item = new SearchNotePage(_tmpId,_tmpPid,_tmpNid,_tmpPath,_tmpUsn,_tmpDate,_tmpHwocr,_tmpHwusn,_tmpPdfocr,_tmpText,_tmpTextusn,_tmpImage,_tmpImageusn,_tmpName,_tmpHasText,_tmpDelete);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void updateCrashPages(final CrashPage... crashPages) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handleMultiple() runs one UPDATE per crash record, each matched by its pid. If two entries
      // share a pid, the later entry's values are the ones left in the row.
      __updateAdapterOfCrashPage.handleMultiple(crashPages);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteSearchPage(final SearchPage page) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Removes the SearchPage rows whose pid equals page's pid; the other fields of page are not
      // consulted.
      __deletionAdapterOfSearchPage.handle(page);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public SearchNote getSearchNote(final String nid) {
    // LIMIT 1 returns at most one row; if several rows share the nid, the query does not fix which
    // one comes back, because it has no ORDER BY.
    final String _sql = "SELECT * FROM searchNote WHERE nid = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    if (nid == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, nid);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfNid = CursorUtil.getColumnIndexOrThrow(_cursor, "nid");
      final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
      final int _cursorIndexOfUsn = CursorUtil.getColumnIndexOrThrow(_cursor, "usn");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfCatalog = CursorUtil.getColumnIndexOrThrow(_cursor, "catalog");
      final int _cursorIndexOfDelete = CursorUtil.getColumnIndexOrThrow(_cursor, "delete");
      final SearchNote _result;
      // moveToFirst() returns false on an empty result, and the method then returns null rather
      // than throwing, so callers must handle null.
      if (_cursor.moveToFirst()) {
        final String _tmpNid;
        if (_cursor.isNull(_cursorIndexOfNid)) {
          _tmpNid = null;
        } else {
          _tmpNid = _cursor.getString(_cursorIndexOfNid);
        }
        final String _tmpPath;
        if (_cursor.isNull(_cursorIndexOfPath)) {
          _tmpPath = null;
        } else {
          _tmpPath = _cursor.getString(_cursorIndexOfPath);
        }
        final long _tmpUsn;
        _tmpUsn = _cursor.getLong(_cursorIndexOfUsn);
        final long _tmpDate;
        _tmpDate = _cursor.getLong(_cursorIndexOfDate);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmpCatalog;
        if (_cursor.isNull(_cursorIndexOfCatalog)) {
          _tmpCatalog = null;
        } else {
          _tmpCatalog = _cursor.getString(_cursorIndexOfCatalog);
        }
        final boolean _tmpDelete;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfDelete);
        _tmpDelete = _tmp != 0;
        // The constructor order nid, path, usn, date, name, catalog, delete mirrors the column
        // list of the insert SQL.
        _result = new SearchNote(_tmpNid,_tmpPath,_tmpUsn,_tmpDate,_tmpName,_tmpCatalog,_tmpDelete);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void updateSearchNotePages(final SearchNotePage... pages) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Each page is matched by its id. A page whose id matches no row updates nothing and raises
      // no error, so this method cannot be used in place of an insert.
      __updateAdapterOfSearchNotePage.handleMultiple(pages);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
