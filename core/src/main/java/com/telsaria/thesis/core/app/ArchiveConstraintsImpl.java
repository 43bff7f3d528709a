/*
 * Works out how much archive access the current user has to a document, based on its office file's
 * state and on whether the user holds the "Archivist" role. The check runs in its own transaction.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.global.DevelopmentException;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.OfficeFile;
import com.telsaria.thesis.core.enums.OfficeFileState;

import java.util.UUID;

import javax.annotation.ManagedBean;
import javax.inject.Inject;

@ManagedBean("thesis_archiveConstraints")
public class ArchiveConstraintsImpl implements ArchiveConstraints
{
	@Inject
	protected Persistence persistence;

	@Inject
	protected UserSessionTools userSessionTools;

	@Override
	public ArchiveService.AccessToken checkArchiveConstraints(final UUID docId)
	{
		return persistence.createTransaction().execute(new Transaction.Callable<ArchiveService.AccessToken>() {
			@Override
			public ArchiveService.AccessToken call(EntityManager em)
			{

				Doc doc = em.find(Doc.class, docId);
				if (doc == null) {
					// A document not yet stored cannot be checked, so a missing id is treated as a
					// programming error rather than as "no access".
					throw new DevelopmentException("Archive constraint check is probably invoked on new document");
				}
				OfficeFile officeFile = doc.getDocOfficeData() != null ? doc.getDocOfficeData().getOfficeFile() : null;
				if (officeFile == null) {
					return ArchiveService.AccessToken.NONE;
				}
				boolean isArchivist = userSessionTools.isCurrentUserInRole("Archivist");
				OfficeFileState state = officeFile.getState();

				if (isArchivist) {
					// States are compared by id. Below IN_ARCHIVE_REQUEST, every user gets NONE.
					// Archivists get SUPER_ACCESS for later states except DESTROYED, which is
					// READ_ONLY; all other users get READ_ONLY.
					if (state.getId() < OfficeFileState.IN_ARCHIVE_REQUEST.getId()) {
						return ArchiveService.AccessToken.NONE;
					} else if (state == OfficeFileState.DESTROYED) {
						return ArchiveService.AccessToken.READ_ONLY;
					} else {
						return ArchiveService.AccessToken.SUPER_ACCESS;
					}
				} else {
					return state.getId() < OfficeFileState.IN_ARCHIVE_REQUEST.getId() ?
							ArchiveService.AccessToken.NONE : ArchiveService.AccessToken.READ_ONLY;
				}
			}
		});
	}
}
