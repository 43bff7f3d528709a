/*
 * A dialog controller whose init reads the operation and the selected numbers from the open
 * parameters and shapes the form from them. Its commit validates, reserves new numbers when the
 * operation asks for it, then either moves the registration date or prints stickers, and closes.
 * The operation field set in init drives every later branch, so init must run before commit or
 * reserve. Field visibility also acts as state: commit prints only when init made the copies field
 * visible.
 */
package com.telsaria.thesis.web.ui.reservationnumber;

import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.gui.components.AbstractWindow;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.DateField;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.thesis.core.app.NumerationService;
import com.telsaria.thesis.core.app.ReservationNumberService;
import com.telsaria.thesis.core.entity.Numerator;
import com.telsaria.thesis.core.entity.OfficeFile;
import com.telsaria.thesis.core.entity.Organization;
import com.telsaria.thesis.core.entity.ReservationNumber;
import com.telsaria.thesis.web.ui.tools.PrintActionsTools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * editReservationNumber: the dialog of {@link ReservationNumberBrowser}'s reserve, reserve and print, print and
 * transfer buttons, told apart by the "operation" parameter; print and transfer work on "selectNumbers". Reserving
 * takes the numerator's next numbers (with the office file's index, "reservationFileIndex") for the office file,
 * organization and registration date asked for; printing hands the numbers' stickers to the assistant; transfer
 * moves their registration date. It closes with "commit" once done.
 */
public class EditReservationNumberWindow extends AbstractWindow {

    @Inject
    protected LookupField<Numerator> numerator;
    @Inject
    protected LookupField<OfficeFile> officeFile;
    @Inject
    protected LookupField<Organization> organization;
    @Inject
    protected TextField<Integer> count;
    @Inject
    protected DateField<Date> regDate;
    @Inject
    protected TextField<Integer> copies;

    @Inject
    protected ReservationNumberService reservationNumberService;
    @Inject
    protected NumerationService numerationService;
    @Inject
    protected PrintActionsTools printActionsTools;
    @Inject
    protected Metadata metadata;
    @Inject
    protected TimeSource timeSource;
    @Inject
    protected UserSession userSession;

    protected String operation;
    protected Collection<ReservationNumber> selectNumbers;

    @SuppressWarnings("unchecked")
    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        operation = (String) params.get("operation");
        selectNumbers = (Collection<ReservationNumber>) params.get("selectNumbers");
        boolean reserve = isReserve();
        // print is true for every operation except transfer and plain reserve, so both print and
        // reserve-and-print count as printing; a null operation also counts, since equals against
        // the constants returns false.
        boolean print = !ReservationNumberBrowser.OPERATION_TRANSFER.equals(operation) && !ReservationNumberBrowser.OPERATION_RESERV.equals(operation);
        setCaption(getMessage("edit.caption." + operation));
        // These four fields are used only by reserve(), so every other operation hides them.
        for (Component field : new Component[]{numerator, officeFile, organization, count}) {
            field.setVisible(reserve);
        }
        numerator.setRequired(reserve);
        count.setRequired(reserve);
        regDate.setVisible(!ReservationNumberBrowser.OPERATION_PRINT.equals(operation));
        // Required follows visibility, so validateAll never demands a date that plain print hides.
        regDate.setRequired(regDate.isVisible());
        regDate.setValue(timeSource.currentTimestamp());
        copies.setVisible(print);
        copies.setRequired(print);
        count.setValue(1);
        copies.setValue(1);
    }

    protected boolean isReserve() {
        return ReservationNumberBrowser.OPERATION_RESERV.equals(operation)
                || ReservationNumberBrowser.OPERATION_RESERV_AND_PRINT.equals(operation);
    }

    public void commit() {
        if (!validateAll()) {
            return;
        }
        // Operations that do not reserve work on the numbers passed in from the browser,
        // unchanged.
        Collection<ReservationNumber> numbers = selectNumbers;
        if (isReserve()) {
            numbers = reserve();
            // Null means the first number clashed and nothing was stored, so the window stays
            // open. A partial list (some stored before a clash) still goes on to print, and the
            // window closes.
            if (numbers == null) {
                return;
            }
        }
        if (ReservationNumberBrowser.OPERATION_TRANSFER.equals(operation)) {
            reservationNumberService.transferRegDate(numbers, regDate.getValue(), userSession.getCurrentOrSubstitutedUser().getId());
        } else if (copies.isVisible()) {
            printActionsTools.printStickers(numbers, copies.getValue(), this, null);
        }
        close("commit");
    }

    /** The numerator's next numbers, each stored as reserved; null, with a notice, where one is already taken. */
    protected List<ReservationNumber> reserve() {
        Map<String, Object> numberParams = new HashMap<>();
        OfficeFile file = officeFile.getValue();
        // The index is added only when the office file has a nomenclature; the same map is shared
        // by every getNextNumber call in the loop.
        if (file != null && file.getNomenclature() != null) {
            numberParams.put("reservationFileIndex", file.getNomenclature().getIndex());
        }
        List<ReservationNumber> reserved = new ArrayList<>();
        // count is required in reserve mode, so validateAll has ensured a value. With count 3, up
        // to three entities are built, each taking its own next number.
        for (int i = 0; i < count.getValue(); i++) {
            ReservationNumber number = metadata.create(ReservationNumber.class);
            number.setNumerator(numerator.getValue());
            number.setOfficeFile(file);
            number.setOrganization(organization.getValue());
            // dateReserv records when each number was taken; dateRegistr is the date the user
            // chose.
            number.setDateReserv(timeSource.currentTimestamp());
            number.setDateRegistr(regDate.getValue());
            number.setRegNumber(numerationService.getNextNumber(numerator.getValue(), numberParams));
            ReservationNumber stored = reservationNumberService.createReservationNumber(number);
            // A null from the service stops the loop, and numbers already stored stay reserved.
            // For example, count 3 with a clash on the second returns a one-element list.
            if (stored == null) {
                showNotification(String.format(getMessage("edit.numberExists"), number.getRegNumber()), NotificationType.WARNING);
                return reserved.isEmpty() ? null : reserved;
            }
            reserved.add(stored);
        }
        return reserved;
    }

    public void cancel() {
        // "close", unlike "commit", tells the caller that nothing was done.
        close("close");
    }
}
