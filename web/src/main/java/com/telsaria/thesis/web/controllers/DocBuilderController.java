package com.telsaria.thesis.web.controllers;

import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.app.FileStorageService;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.cuba.core.global.FileTypesHelper;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.global.UuidProvider;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.core.sys.SecurityContext;
import com.telsaria.cuba.security.app.UserSessionService;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.thesis.core.app.DocBuilderService;
import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

import javax.inject.Inject;
import javax.servlet.http.HttpServletResponse;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The desktop assistant's upload of scanned pages ({@code /dispatch/a_dbs}, the scanning actions' "serviceUrl"): the
 * page images are the multipart files {@code img0, img1, ...} in that order, {@code sid} the web client's session that
 * started the scan, {@code name} the document's name and {@code ext} its format: ".pdf" builds the pages into one PDF
 * through the core's DocBuilderService ({@code useRec=true}: into a recognized document), an image format keeps the
 * first page as it is. The document becomes a file of that session's user; its id is answered in the
 * {@code documentId} header, which the assistant reports to the web client with the name.
 */
@Controller
public class DocBuilderController {

    @Inject
    protected UserSessionService userSessionService;

    @Inject
    protected DocBuilderService docBuilderService;

    @Inject
    protected FileStorageService fileStorageService;

    @Inject
    protected DataService dataService;

    @Inject
    protected Metadata metadata;

    @Inject
    protected TimeSource timeSource;

    @RequestMapping(value = "/a_dbs", method = RequestMethod.POST)
    public void upload(MultipartHttpServletRequest request, HttpServletResponse response, @RequestParam("sid") String sid,
                       @RequestParam("name") String name, @RequestParam("ext") String ext,
                       @RequestParam(value = "useRec", defaultValue = "false") boolean useRecognition)
            throws IOException, FileStorageException {
        UserSession session;
        try {
            session = userSessionService.getUserSession(UuidProvider.fromString(sid));
        } catch (RuntimeException e) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        List<MultipartFile> images = request.getFileMap().entrySet().stream()
                .filter(part -> part.getKey().matches("img\\d+"))
                .sorted(Comparator.comparingInt(part -> Integer.parseInt(part.getKey().substring(3))))
                .map(Map.Entry::getValue)
                .collect(Collectors.toList());
        if (images.isEmpty()) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        String extension = StringUtils.removeStart(ext, ".");

        File document = File.createTempFile("a_dbs", "." + extension);
        SecurityContext previous = AppContext.getSecurityContext();
        AppContext.setSecurityContext(new SecurityContext(session));
        List<File> pages = new ArrayList<>();
        try {
            for (MultipartFile image : images) {
                File page = File.createTempFile("a_dbs_page", ".jpg");
                pages.add(page);
                image.transferTo(page);
            }
            if (useRecognition && !FileTypesHelper.getMIMEType("." + extension).startsWith("image/")) {
                docBuilderService.buildRecognizedDocument(pages, document);
            } else if ("pdf".equalsIgnoreCase(extension)) {
                docBuilderService.buildPDFDocument(pages, document);
            } else {
                Files.copy(pages.get(0).toPath(), document.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            byte[] bytes = Files.readAllBytes(document.toPath());

            FileDescriptor fd = metadata.create(FileDescriptor.class);
            fd.setName(name + "." + extension);
            fd.setExtension(extension);
            fd.setSize((long) bytes.length);
            fd.setCreateDate(timeSource.currentTimestamp());
            fileStorageService.saveFile(fd, bytes);
            dataService.commit(new CommitContext(fd));

            response.setHeader("documentId", fd.getId().toString());
            response.setStatus(HttpServletResponse.SC_OK);
        } finally {
            AppContext.setSecurityContext(previous);
            pages.forEach(File::delete);
            document.delete();
        }
    }
}
