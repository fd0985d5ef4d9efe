/*
 * Writes per-show settings. Only the record-all flag is marked SyncWithServerFlag=1 and so sent to
 * the server, while IsFavorite stays local.
 */
package com.solvolia.database;

import com.solvolia.core.Episode;

public class ShowDAL {

	public void UpdateRecordNew(Episode ep, boolean recordNew) {
		int showID = ep.getShowID();
		DAL.instance().ExecSql(String.format("UPDATE Show SET RecordAllEpisodesFlag=%d, SyncWithServerFlag=1 WHERE ShowID=%d",
				(recordNew ? 1 : 0), showID), true );
	}

	public void UpdateIsFavoriteShow(int showID, boolean isFavorite) {
		DAL.instance().ExecSql(String.format("UPDATE Show SET IsFavorite=%d WHERE ShowID=%d",
				(isFavorite ? 1 : 0), showID), true);
	}
}
