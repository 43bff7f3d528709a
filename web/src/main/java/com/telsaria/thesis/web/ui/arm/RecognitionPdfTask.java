/*
 * Runs as a background task that gathers the reservation numbers read from QR codes in each given
 * file. When recognition is enabled, it then recognizes and saves each number's attachment file.
 * The result field is overwritten for each file and is what run returns from every exit, including
 * interruption. After run finishes, done hands that result to the owning form; on cancellation the
 * form is restarted without a result.
 */
package com.telsaria.thesis.web.ui.arm;

import com.telsaria.cuba.client.ClientConfiguration;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.gui.executors.BackgroundTask;
import com.telsaria.cuba.gui.executors.TaskLifeCycle;
import com.telsaria.cuba.gui.screen.Screen;
import com.telsaria.thesis.core.app.ImageRecognitionService;
import com.telsaria.thesis.core.app.ReservationNumberService;
import com.telsaria.thesis.core.config.StreamRegistrationConfig;
import com.telsaria.thesis.core.entity.Numerator;
import com.telsaria.thesis.core.entity.ReservationNumber;
import com.telsaria.thesis.core.global.RecognitionReservationNumberResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Reads QR reservation numbers from the given files, then optionally runs image recognition on
 * each found attachment, publishing progress in percent.
 */
public class RecognitionPdfTask
        extends BackgroundTask<Number, RecognitionReservationNumberResult> {

    private List<FileDescriptor> files;

    protected ReservationNumberService reservationNumberService;

    /**
     * Stays null when files is empty, so run then returns null and done passes null on to the
     * form.
     */
    protected RecognitionReservationNumberResult result;

    protected ImageRecognitionService recognitionService;

    /**
     * When false, run ends after the QR pass and publishes no progress at all.
     */
    protected boolean isRecognition;

    protected RecognitionPdfTask(long timeout, TimeUnit timeUnit, Screen ownerFrame, List<FileDescriptor> files, boolean isRecognition) {
        super(timeout, timeUnit, ownerFrame);
        this.files = files;
        this.isRecognition = isRecognition;

        // Both services are looked up by bean name once, at construction, and reused on every call
        // made by run.
        reservationNumberService = AppBeans.get("thesis_ReservationNumberService");
        recognitionService = AppBeans.get("docflow_ImageRecognitionService");
    }

    @Override
    public RecognitionReservationNumberResult run(TaskLifeCycle<Number> taskLifeCycle) throws Exception {
        ClientConfiguration configuration = AppBeans.get("cuba_Configuration");
        StreamRegistrationConfig scanningConfig = configuration.getConfigCached(StreamRegistrationConfig.class);
        // One numerator from the cached configuration is passed to every QR call, so all files are
        // read against the same attachment template.
        Numerator numerator = scanningConfig.getAttachmentTemplateNumerator();
        List<ReservationNumber> numbers = new ArrayList<>();
        for (FileDescriptor fd : files) {
            // Only the last file's result is returned; numbers from all files are gathered
            // separately for the recognition pass.
            result = reservationNumberService.recognitionQR(fd, numerator);
            // On interruption the partial result is returned rather than thrown, so done still
            // receives a value.
            if (taskLifeCycle.isInterrupted()) {
                return result;
            }

            if (result.getNumbers() != null) {
                numbers.addAll(result.getNumbers());
            }
        }
        // Skipped when recognition is off or no file yielded any numbers, which also avoids
        // dividing by a zero size below.
        if (isRecognition && numbers.size() != 0) {
            for (int i = 0; i < numbers.size(); i++) {
                if (taskLifeCycle.isInterrupted()) {
                    return result;
                }

                // A failure for one attachment is swallowed and the loop moves on, still
                // publishing progress for that step.
                try {
                    FileDescriptor recognitionFile = recognitionService.recognizeImage(numbers.get(i).getAttachment().getFile());
                    numbers.get(i).getAttachment().setRecognizedFile(recognitionFile);
                    reservationNumberService.saveAttachment(numbers.get(i));
                } catch (Exception e) {
                    //ignore;
                }

                // Multiplication runs first: with 3 numbers this gives 33, 66, 100, so
                // the last step reaches 100.
                taskLifeCycle.publish(100 * (i+1) / numbers.size());
            }
        }

        return result;
    }

    /**
     * The cast requires the owner screen to be a FastRegistrationFormController; any other screen
     * fails here.
     */
    @Override
    public void done(RecognitionReservationNumberResult result) {
        super.done(result);

        ((FastRegistrationFormController) getOwnerFrame()).restartAfterRecognitionQR(result);
    }

    /**
     * Cancellation uses the restart variant that takes no result, unlike done.
     */
    @Override
    public void canceled() {
        super.canceled();

        ((FastRegistrationFormController) getOwnerFrame()).restartAfterRecognitionQR();
    }
}
