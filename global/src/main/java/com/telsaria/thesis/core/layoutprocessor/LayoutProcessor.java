/*
 * Lays out a graph of DesignElement objects, reached through their outputs from the START element,
 * by giving each a grid row (y) and column (x) and then pixel coordinates. processLayout runs the
 * steps in a fixed order. Rows come from a depth pass and repeated averaging. Columns come either
 * from role priorities with conflict resolution or from a symmetric spread within each row. Then
 * xCoordinate and yCoordinate are derived from x0, y0, xCost and yCost, and serial numbers are
 * given to BASIC elements. All results are written into the elements' fields in place, and the
 * layers and columns maps group elements by y and x only as of their last rebuild.
 */
package com.telsaria.thesis.core.layoutprocessor;

import com.telsaria.thesis.core.app.ThesisPerformanceLogger;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.perf4j.StopWatch;
import org.perf4j.log4j.Log4JStopWatch;

@SuppressWarnings("WeakerAccess")
public class LayoutProcessor {

    /**
     * When true, columns come from role priorities carried in each element's x and conflicts are
     * then resolved; otherwise the layer-based symmetric spread is used.
     */
    public boolean useRolePriorities = false;
    /**
     * When true, START, FINISH, FORK and JOIN elements get 105 pixels added to their xCoordinate.
     */
    public boolean applyOffsetToControlModules = false;
    /**
     * When true, row spacing is computed per layer: half of yCost after a layer with no BASIC
     * element, full yCost otherwise.
     */
    public boolean compressSpacesBetweenStateActivities = false;
    /**
     * The two values of conflictResolveStrategy; being a boolean, that field always selects
     * exactly one of the two strategies.
     */
    public static final boolean SLIDE_DOWN_STRATEGY = true;
    public static final boolean STRETCH_CORRIDOR_STRATEGY = false;
    public boolean conflictResolveStrategy = SLIDE_DOWN_STRATEGY;
    public boolean shiftDesignIfStartElementIsFirst = false;
    public Map<Object, Integer> predefinedRolePriorities; //role -> x

    /**
     * Upper bound on how many times resolveConflicts calls a strategy, so conflicts can remain
     * after it returns.
     */
    public static final int CONFLICT_RESOLVE_THRESHOLD = 10;
    /**
     * Upper bound on the averageX traversals in processHorizontalWithPriorities.
     */
    public static final int HORIZONTAL_TRAVERSE_THRESHOLD = 4;

    /**
     * Elements are mutated in place; the constructor stores the given collection itself.
     */
    protected Collection<DesignElement> designElements;
    /**
     * x0 and y0 are the pixel origin added to every coordinate, xCost and yCost the pixel size of
     * one column and one row, and elementOffset pads the total size.
     */
    protected int x0 = 500;
    protected int y0 = 50;
    protected int xCost = 300;
    protected int yCost = 200;
    protected int elementOffset = 100;

    /**
     * Row number to the elements in that row; filled by buildLayers or rekeyed by
     * collapseVertical.
     */
    protected Map<Integer, List<DesignElement>> layers = new HashMap<>();
    /**
     * Column number to the elements in that column; elements with x == -1 are left out by
     * buildColumns.
     */
    protected Map<Integer, List<DesignElement>> columns = new HashMap<>();
    /**
     * Passed unchanged to every calcAverageX call.
     */
    protected DesignElement.XDirection xDirection = new DesignElement.XDirection();
    /**
     * Role to the list of columns that role spans, used only by the stretch corridor strategy;
     * created afresh by resolveConflicts and null before it runs.
     */
    protected Map<Object, List<Integer>> expandInfo;

    public LayoutProcessor(Collection<DesignElement> designElements) {
        this.designElements = designElements;
    }

    /**
     * Takes effect only if called before processLayout, and processHorizontalStandard may still
     * overwrite x0 afterwards.
     */
    public void setParameters(int x0, int y0, int xCost, int yCost, int elementOffset) {
        this.x0 = x0;
        this.y0 = y0;
        this.xCost = xCost;
        this.yCost = yCost;
        this.elementOffset = elementOffset;
    }

    /**
     * processVertical must run first because both horizontal passes read the rows or layers it
     * produces, and assignSerialNumber orders by the final x.
     */
    public void processLayout() {
        StopWatch performanceWatch = new Log4JStopWatch(
                "LayoutProcessor : Processing layout",
                Logger.getLogger(ThesisPerformanceLogger.class));
        performanceWatch.start();

        processVertical();

        if (useRolePriorities) {
            processHorizontalWithPriorities();
            resolveConflicts();
        } else
            processHorizontalStandard();

        assignCoordinates();

        assignSerialNumber();

        performanceWatch.stop();
    }

    /**
     * Takes the largest xCoordinate and yCoordinate, floored at 0, and adds elementOffset to each;
     * with no elements both come out as elementOffset. Example: max x 1400, max y 850 and offset
     * 100 give 1500 by 950.
     */
    public Dimension getTotalSquare() {
        Dimension totalSquare = new Dimension();

        int maxXCoordinate = 0;
        int maxYCoordinate = 0;
        for (DesignElement designElement : designElements) {
            if (designElement.xCoordinate > maxXCoordinate)
                maxXCoordinate = designElement.xCoordinate;

            if (designElement.yCoordinate > maxYCoordinate)
                maxYCoordinate = designElement.yCoordinate;
        }

        totalSquare.width = maxXCoordinate + elementOffset;
        totalSquare.height = maxYCoordinate + elementOffset;

        return totalSquare;
    }

    @SuppressWarnings("UnusedDeclaration")
    public int getXCost() {
        return xCost;
    }

    @SuppressWarnings("UnusedDeclaration")
    public int getYCost() {
        return yCost;
    }

    public int getElementOffset() {
        return elementOffset;
    }

    /*
     * Returns Map[RoleId, RoleWidth], where RoleWidth = number of columns occupied by the role
     */
    public Map<Object, Integer> getRoleWidths() {
        // Refreshes the columns field as a side effect; the widths below do not read it.
        buildColumns();
        Map<Object, Integer> widthToRole = new LinkedHashMap<>();

        //Sort design elements depending on their actual x coordinate
        List<DesignElement> copyElements = new ArrayList<>(designElements);
        // Stable sort by column, so the map's insertion order follows each role's leftmost
        // element, since put on an existing key keeps its first position.
        Collections.sort(copyElements, new Comparator<DesignElement>() {
            @Override
            public int compare(DesignElement o1, DesignElement o2) {
                return Integer.compare(o1.x, o2.x);
            }
        });

        for (DesignElement copyElement : copyElements) {
            // Every defined role starts with width 1.
            if (!"UNDEFINED".equals(copyElement.role))
                widthToRole.put(copyElement.role, 1);
        }

        // Only under the stretch corridor strategy, and only after resolveConflicts has run, an
        // expanded role's width becomes the number of columns it spans; a role listed as [4, 3, 5]
        // gets width 3.
        if (!conflictResolveStrategy && expandInfo != null) {
            for (Map.Entry<Object, List<Integer>> entry : expandInfo.entrySet()) {
                widthToRole.put(entry.getKey(), entry.getValue().size());
            }
        }

        return widthToRole;
    }

    /**
     * Assigns rows: the start element gets 1, a first traversal gives each reached element its
     * parent's row plus one, then averaging traversals repeat until none changes a row, and rows
     * are renumbered from 0.
     */
    protected void processVertical() {
        DesignElement startElement = findStartElement();

        startElement.y = 1;

        int iteration = 0;
        boolean modified;

        traverse(new Context(startElement, new ArrayList<DesignElement>()), incrementalYClosure);

        modified = true;
        // iteration++ < 20 caps the averaging passes at 20 even if rows keep changing.
        while (modified && iteration++ < 20) {
            modified = traverse(new Context(startElement, new ArrayList<DesignElement>()), averageYClosure);
        }
        collapseVertical();

        slideFinishStatesDown();
    }

    /**
     * Keeps the order of rows but removes gaps: rows {1, 2, 4, 7} become 0, 1, 2, 3, and layers is
     * rekeyed to match.
     */
    protected void collapseVertical() {
        buildLayers();
        List<DesignElement>[] layerArray = new List[layers.size()];

        int i = 0;
        for (int key : getSortedKeys(layers.keySet())) {
            layerArray[i++] = layers.get(key);
        }

        // Cleared only after the lists were copied out, since they are reinserted under new keys.
        layers.clear();

        for (i = 0; i < layerArray.length; i++) {
            layers.put(i, layerArray[i]);
            for (DesignElement element : layerArray[i]) {
                element.y = i;
            }
        }
    }

    /**
     * If some layers have both states and activities, finish elementary states moves down
     */
    protected void slideFinishStatesDown() {
        for (int layerNo : getSortedKeys(layers.keySet())) {
            List<DesignElement> layer = layers.get(layerNo);
            boolean containsState = false;
            boolean containsActivity = false;
            for (DesignElement layerElement : layer) {
                if (layerElement.activityType == ActivityType.FINISH_STATE) {
                    containsState = true;
                } else if (layerElement.activityType == ActivityType.BASIC) {
                    containsActivity = true;
                }
            }

            // A mixed layer's FINISH_STATE elements move one row down and every later layer shifts
            // by one to make room. Example: if layer 1 is mixed, its finish states go to row 2 and
            // layers 2 and 3 go to rows 3 and 4. The layers keys are not changed, so later mixed
            // layers add a further shift.
            if (containsState && containsActivity) {
                for (DesignElement layerElement : layer) {
                    if (layerElement.activityType == ActivityType.FINISH_STATE) {
                        layerElement.y++;
                    }
                }
                increaseYInLayers(layerNo);
            }
        }
    }

    /**
     * Decides which elements move by the layers keys, not by their current y.
     */
    protected void increaseYInLayers(int layerFrom) {
        for (Map.Entry<Integer, List<DesignElement>> entry : layers.entrySet()) {
            if (entry.getKey() > layerFrom) {
                for (DesignElement designElement : entry.getValue()) {
                    designElement.y++;
                }
            }
        }
    }

    /**
     * Same gap removal as collapseVertical but for columns; elements with x == -1 are not in
     * columns and keep -1 unless the start shift below moves them.
     */
    protected void collapseHorizontal() {
        buildColumns();
        List<DesignElement>[] columnArray = new List[columns.size()];

        int i = 0;
        for (int key : getSortedKeys(columns.keySet())) {
            columnArray[i++] = columns.get(key);
        }

        columns.clear();

        for (i = 0; i < columnArray.length; i++) {
            columns.put(i, columnArray[i]);
            for (DesignElement element : columnArray[i]) {
                element.x = i;
            }
        }
        // When the start element sits in column 0, every element moves one column right.
        if (shiftDesignIfStartElementIsFirst) {
            DesignElement startElement = findStartElement();
            if (startElement.x == 0) {
                for (DesignElement element : designElements) {
                    element.x++;
                }
            }
        }
    }

    /**
     * Columns come from the priorities stored in x. Placeholders are resolved first, and the start
     * element may be pinned to its predefined column. Then up to four averageX traversals run,
     * with columns rebuilt after each so the next pass sees the moved elements, and the result is
     * compacted.
     */
    protected void processHorizontalWithPriorities() {
        reassignPriorities();

        boolean modified = true;
        int iteration = 0;
        buildColumns();

        DesignElement startElement = findStartElement();

        if (!"UNDEFINED".equals(startElement.role) && predefinedRolePriorities != null) {
            if (predefinedRolePriorities.containsKey(startElement.role)) {
                startElement.x = predefinedRolePriorities.get(startElement.role);
            }
        }

        while (modified && iteration++ < HORIZONTAL_TRAVERSE_THRESHOLD) {
            modified = traverse(new Context(startElement, new ArrayList<DesignElement>()), averageXClosure);
            buildColumns();
        }
        collapseHorizontal();
    }

    /**
     * Rebuilds columns from the current x; x == -1 means no column, and such elements are skipped.
     */
    protected void buildColumns() {
        columns.clear();

        for (DesignElement designElement : designElements) {
            if (designElement.x != -1) {
                List<DesignElement> column = columns.get(designElement.x);

                if (column == null) {
                    column = new ArrayList<>();
                    columns.put(designElement.x, column);
                }

                column.add(designElement);
            }
        }
    }

    /**
     * Rebuilds layers from the current y; unlike buildColumns, every element is included.
     */
    protected void buildLayers() {
        layers.clear();

        for (DesignElement designElement : designElements) {
            List<DesignElement> layer = layers.get(designElement.y);

            if (layer == null) {
                layer = new ArrayList<>();
                layer.add(designElement);
                layers.put(designElement.y, layer);
            } else {
                layer.add(designElement);
            }
        }
    }

    /*
        The goal of this method is to replace
        x placeholders (64 to calculate relatively to design size, 127 to calculate relatively to roles count)
        with actual values according to roles and design size
     */
    protected void reassignPriorities() {
        Set<Object> allRoles = new HashSet<>();
        Map<Object, Integer> prioritiesByRole = new HashMap<>();
        int maxPriority = 0;
        for (DesignElement designElement : designElements) {
            Object role = designElement.role;
            int priority = designElement.x;
            // maxPriority ignores the placeholders 127 and 64, so it is the largest real priority,
            // or 0 if none is above 0.
            if (priority > maxPriority && priority != 127 && priority != 64) {
                maxPriority = priority;
            }
            allRoles.add(role);
            Integer existRolePriority = prioritiesByRole.get(role);
            // Two elements of one defined role with different x values, neither -1, stop the
            // layout; each comparison is against the last value stored for that role.
            if (existRolePriority != null && -1 != existRolePriority && -1 != priority
                    && existRolePriority != priority && !"UNDEFINED".equals(role)) {
                throw new LayoutProcessingException(String.format("Design elements with same role '%s' have different priorities", role), true);
            } else {
                prioritiesByRole.put(role, designElement.x);
            }
        }

        //1. Elements with priority = 127 are calculated relatively to roles count
        for (DesignElement designElement : designElements) {
            // Example: 3 distinct roles and maxPriority 2 give 3; with maxPriority 5 they give 6,
            // one column right of the largest priority.
            if (designElement.x == 127)
                designElement.x = allRoles.size() > maxPriority ? allRoles.size() : maxPriority + 1;
        }

        //2. Elements with priority = 64 are calculated relatively to elements count
        for (DesignElement designElement : designElements) {
            // Example: 10 elements with maxPriority 4 give (10 + 1) / 2 = 5; maxPriority 0 with 3
            // roles gives (3 + 3) / 2 = 3; 4 elements with maxPriority 6 give (6 + 1) / 2 = 3.
            if (designElement.x == 64)
                designElement.x = designElements.size() > maxPriority
                        ? maxPriority == 0 ? (allRoles.size() + 3) / 2 : (designElements.size() + 1) / 2
                        : (maxPriority + 1) / 2;
        }
    }

    /**
     * Returns the x of the first element in the given collection with the same role, which may be
     * -1, or null for UNDEFINED or no match. averageXClosure passes the visited list, so only
     * elements already reached in this traversal count.
     */
    protected Integer findPriorityWithSameRole(Collection<DesignElement> designElements, DesignElement target) {
        Object role = target.role;
        if ("UNDEFINED".equals(role))
            return null;

        for (DesignElement designElement : designElements) {
            if (designElement.role.equals(role))
                return designElement.x;
        }

        return null;
    }

    /**
     * Spreads each row around column 0 by index in the layer list. Even sizes alternate from index
     * 0: 4 elements get -1, 1, -2, 2. Odd sizes leave index 0 as it is and spread the rest: 5
     * elements get (unchanged), 1, -1, 2, -2. Single-element layers are skipped.
     */
    protected void processHorizontalStandard() {
        int maxLayerWidth = 0;

        //All design elements which are not elementary states are placed initially near Y axis
        for (DesignElement designElement : designElements) {
            // Only BASIC elements keep their previous x before the spread.
            if (designElement.activityType != ActivityType.BASIC)
                designElement.x = 0;
        }

        for (int layerNo : getSortedKeys(layers.keySet())) {
            List<DesignElement> layer = layers.get(layerNo);
            int size = layer.size();
            if (size > maxLayerWidth)
                maxLayerWidth = size;

            if (size == 1)
                continue;

            if (size % 2 == 0) {
                for (int i = 0; i < size; i++) {
                    layer.get(i).x = i % 2 == 0 ? -(i / 2) - 1 : i / 2 + 1;
                }
            } else {
                for (int i = 1; i < size; i++) {
                    layer.get(i).x = i % 2 == 0 ? -(i / 2) : i / 2 + 1;
                }
            }
        }

        //Adjust x0 position depending on diagram size
        if (maxLayerWidth > 2) {
            // Moves the origin right so that negative columns stay on screen: widest row 4 and
            // xCost 300 give x0 = 750.
            x0 = (maxLayerWidth + 1) * xCost / 2;
        }
    }

    /**
     * Converts grid positions to pixels as x0 + x * xCost, so x = -1 with x0 500 and xCost 300
     * gives 200; rows use y0 and yCost the same way unless compression is on.
     */
    protected void assignCoordinates() {
        for (DesignElement designElement : designElements) {
            designElement.xCoordinate = x0 + designElement.x * xCost;

            if (!compressSpacesBetweenStateActivities)
                designElement.yCoordinate = y0 + designElement.y * yCost;

            if (applyOffsetToControlModules &&
                    (designElement.activityType == ActivityType.START
                            || designElement.activityType == ActivityType.FINISH
                            || designElement.activityType == ActivityType.FORK
                            || designElement.activityType == ActivityType.JOIN)) {
                designElement.xCoordinate += 105;
            }
        }

        // Rebuilds layers from the final y, then walks them top down. The step before each layer
        // is yCost / 2 after a layer with no BASIC element, and prevLayerStatesOnly starts true.
        // With y0 50 and yCost 200, the first layer sits at 150 and the next at 350 if the first
        // had a BASIC element, or 250 if not.
        if (compressSpacesBetweenStateActivities) {
            buildLayers();
            int currentYPosition = y0;
            boolean prevLayerStatesOnly = true;
            for (int layer : getSortedKeys(layers.keySet())) {
                List<DesignElement> layerElements = layers.get(layer);
                boolean statesOnly = true;
                for (DesignElement layerElement : layerElements) {
                    if (layerElement.activityType == ActivityType.BASIC)
                        statesOnly = false;
                }
                currentYPosition += prevLayerStatesOnly ? (yCost / 2) : yCost;
                for (DesignElement layerElement : layerElements) {
                    layerElement.yCoordinate = currentYPosition;
                }
                prevLayerStatesOnly = statesOnly;
            }
        }
    }

    /**
     * Numbers BASIC elements from 0 in row order, left to right within a row, sorting the lists
     * held in layers in place. It uses layers as last built: collapseVertical's grouping unless
     * compression rebuilt it.
     */
    protected void assignSerialNumber() {
        int serialNumberCounter = 0;

        for (int layerNo : getSortedKeys(layers.keySet())) {
            List<DesignElement> layerElements = layers.get(layerNo);
            layerElements.sort(Comparator.comparingInt(o -> o.x));

            for (DesignElement layerElement : layerElements) {
                if (layerElement.activityType == ActivityType.BASIC)
                    layerElement.serialNumber = serialNumberCounter++;
            }
        }
    }

    /**
     * The closure runs on each unvisited output of context.root, which is then marked visited, and
     * only afterwards does the walk descend into those outputs. The visited list is shared by all
     * recursive calls, so each element is handled at most once per traversal, and elements not
     * reachable from the root are never touched. Returns true if any closure call reported a
     * change.
     */
    protected boolean traverse(Context context, Closure closure) {
        boolean modified = false;

        List<DesignElement> outputsToTraverseDeeper = new ArrayList<>();

        for (DesignElement output : context.root.outputs) {
            if (!context.visited.contains(output)) {
                modified |= closure.apply(output, context);
                context.visited.add(output);
                outputsToTraverseDeeper.add(output);
            }
        }

        for (DesignElement designElement : outputsToTraverseDeeper) {
            modified |= traverse(new Context(designElement, context.visited), closure);
        }

        return modified;
    }

    /**
     * Repeats find-and-resolve until no conflict remains or 10 resolve calls have run.
     */
    protected void resolveConflicts() {
        int count = 0;
        ConflictResolveStrategy strategy = null;

        if (conflictResolveStrategy == SLIDE_DOWN_STRATEGY) {
            strategy = slideDownStrategy;
        } else if (conflictResolveStrategy == STRETCH_CORRIDOR_STRATEGY) {
            strategy = stretchCorridorStrategy;
            // Created per call, so expansions from an earlier run do not carry over.
            expandInfo = new HashMap<>();
        }

        List<DesignElement> conflicts;
        while (!(conflicts = findConflicts()).isEmpty() && count++ < CONFLICT_RESOLVE_THRESHOLD) {
            strategy.resolve(conflicts);
        }
    }

    /**
     * Rebuilds columns and finds, in map iteration order, the first column where two elements
     * share a row. It returns every element of that column on that row, one group per call, or an
     * empty list when all columns have distinct rows.
     */
    protected List<DesignElement> findConflicts() {
        buildColumns();
        List<DesignElement> conflicts = new ArrayList<>();

        // -128 marks that no duplicate row has been found yet.
        int conflictYPosition = -128;
        for (List<DesignElement> column : columns.values()) {
            List<Integer> yPositions = new ArrayList<>();
            for (DesignElement columnElement : column) {
                if (yPositions.contains(columnElement.y)) {
                    conflictYPosition = columnElement.y;
                    break;
                } else {
                    yPositions.add(columnElement.y);
                }
            }

            if (conflictYPosition != -128) {
                for (DesignElement columnElement : column) {
                    if (conflictYPosition == columnElement.y)
                        conflicts.add(columnElement);
                }
                break;
            }
        }

        return conflicts;
    }

    /**
     * Returns the first START element in collection order; a layout without one stops with an
     * exception.
     */
    protected DesignElement findStartElement() {
        for (DesignElement element : designElements) {
            if (element.activityType == ActivityType.START)
                return element;
        }
        throw new LayoutProcessingException("cantFindStartElement");
    }

    /**
     * Returns the keys in ascending order in a fixed-size list detached from the key set, so the
     * map can be changed while the list is iterated.
     */
    protected List<Integer> getSortedKeys(Collection<Integer> unsortedKeys) {
        Integer[] intArray = unsortedKeys.toArray(new Integer[unsortedKeys.size()]);
        Arrays.sort(intArray);
        return Arrays.asList(intArray);
    }

    /**
     * One step of a traversal: the element whose outputs are visited next, plus the visited list
     * shared by the whole traversal.
     */
    protected static class Context {
        protected DesignElement root;

        protected List<DesignElement> visited;

        public Context(DesignElement root, List<DesignElement> visited) {
            this.root = root;
            this.visited = visited;
        }
    }

    /**
     * Applied by traverse to each newly reached element; the returned change flag drives the
     * repeat loops.
     */
    protected interface Closure {
        boolean apply(DesignElement target, Context context);
    }

    /**
     * Receives one group from findConflicts and moves elements so that the group changes before
     * the next search.
     */
    protected interface ConflictResolveStrategy {
        public void resolve(List<DesignElement> conflicts);
    }

    protected final StretchCorridorStrategy stretchCorridorStrategy = new StretchCorridorStrategy();

    /**
     * Resolves conflicts by widening a role into adjacent columns, tracked in expandInfo, instead
     * of adding rows.
     */
    protected class StretchCorridorStrategy implements ConflictResolveStrategy {

        @Override
        public void resolve(List<DesignElement> conflicts) {
            // Acts on the one element returned by findLeastByModuleId, and its role decides which
            // columns are used.
            DesignElement firstConflict = DesignElement.findLeastByModuleId(conflicts);
            Object role = firstConflict.role;

            if ("UNDEFINED".equals(role)) {
                tryResolveUndefinedRole(conflicts);
            } else {
                resolveDetectedRole(role, conflicts);
            }
        }

        /**
         * Looks for a role to widen in three steps: a defined role among the conflicting elements,
         * then an ancestor's role reached through single-input chains, then any defined role in
         * the conflict's column.
         */
        protected void tryResolveUndefinedRole(List<DesignElement> conflicts) {
            Object role = null;

            //If not all roles are not undefined, choose one
            for (DesignElement conflict : conflicts) {
                if (!"UNDEFINED".equals(conflict.role)) {
                    role = conflict.role;
                    break;
                }
            }

            //If all roles are undefined, find any parent role
            if (role == null) {
                role = findRoleRecursively(conflicts);
            }

            //If even parent roles are undefined & any alternate relation exists - try to resolve relative some column
            if (role == null) {
                resolveUndefinedRole(conflicts);
            } else {
                resolveDetectedRole(role, conflicts);
            }

        }

        protected void resolveDetectedRole(Object role, List<DesignElement> conflicts) {
            DesignElement firstConflict = DesignElement.findLeastByModuleId(conflicts);
            //If this role has already been expanded
            if (expandInfo.containsKey(role)) {
                List<Integer> roleColumnNumbers = expandInfo.get(role);

                // Reuses a free cell in the role's columns on the conflict's row when there is
                // one; otherwise the role grows by one column.
                Dimension position = calcPosition(roleColumnNumbers, firstConflict);
                if (position != null) //Conflict resolve - put firstConflict near existing role column
                {
                    firstConflict.x = position.width;
                } else {
                    placeConflictElement(roleColumnNumbers, firstConflict);
                }
            } else {
                //Expand column: place firstConflict into column right to found conflict and create new corridor
                int conflictXPos = firstConflict.x;

                // Example: with the conflict in column 3, everything in columns 4 and up moves one
                // right, the conflict moves to 4, and the role is recorded as spanning [4, 3].
                for (DesignElement designElement : designElements) {
                    if (designElement.x > conflictXPos)
                        designElement.x++;
                }

                firstConflict.x = ++firstConflict.x;

                List<Integer> expandInfoValue = new ArrayList<>();
                expandInfoValue.add(firstConflict.x);
                expandInfoValue.add(firstConflict.x - 1);
                expandInfo.put(role, expandInfoValue);
            }
        }

        /**
         * columns was just rebuilt by findConflicts, so the conflict's own column is present; if
         * no element there has a defined role, the layout stops.
         */
        protected void resolveUndefinedRole(List<DesignElement> conflicts) {
            DesignElement firstConflict = DesignElement.findLeastByModuleId(conflicts);
            List<DesignElement> columnElements = columns.get(firstConflict.x);
            Object role = findAnyRole(columnElements);
            if (!("UNDEFINED".equals(role))) {
                resolveDetectedRole(role, conflicts);
            } else {
                throw new LayoutProcessingException("Can't resolve conflicts for UNDEFINED_ROLE", true);
            }
        }

        /**
         * Returns the first listed column where DesignElement.find returns null for the conflict's
         * row, as (column, row), or null when every listed column gets a match there.
         */
        protected Dimension calcPosition(List<Integer> roleColumnNumbers, DesignElement conflict) {
            int y = conflict.y;
            for (int columnNo : roleColumnNumbers) {
                if (DesignElement.find(designElements, columnNo, y) == null)
                    return new Dimension(columnNo, y);
            }
            return null;
        }

        /**
         * Grows the role alternately left and right. With an even count, columns from minX on
         * shift right and the conflict takes minX: [4, 3] becomes [4, 3, 5] with the conflict at
         * 3. With an odd count, columns past the max shift and the conflict takes max + 1: [4, 3,
         * 5] gains 6. The list is the one stored in expandInfo, so role widths follow.
         */
        protected void placeConflictElement(List<Integer> roleColumnNumbers, DesignElement conflict) {
            if (roleColumnNumbers.size() % 2 == 0) {
                int minX = findMin(roleColumnNumbers);
                int maxX = findMax(roleColumnNumbers);
                for (DesignElement designElement : designElements) {
                    if (designElement.x >= minX)
                        designElement.x++;
                }
                roleColumnNumbers.add(maxX + 1);
                conflict.x = minX;
            } else {
                int x = findMax(roleColumnNumbers);
                for (DesignElement designElement : designElements) {
                    if (designElement.x > x)
                        designElement.x++;
                }
                roleColumnNumbers.add(x + 1);
                conflict.x = x + 1;
            }
        }

        //Assume that child already have some role
        protected Object findRoleRecursively(List<DesignElement> roots) {
            // Only elements with exactly one input are followed, and the first defined role found
            // wins.
            for (DesignElement root : roots) {
                if (root.inputs.size() == 1) {
                    Object role = findRoleRecursively(root.inputs.iterator().next());
                    if (role != null)
                        return role;
                }
            }

            return null;
        }

        /**
         * Climbs single-input chains until a defined role appears; a node with zero or several
         * inputs ends the search with null.
         */
        protected Object findRoleRecursively(DesignElement root) {
            if (!("UNDEFINED".equals(root.role)))
                return root.role;
            else if (root.inputs.size() == 1) {
                return findRoleRecursively(root.inputs.iterator().next());
            } else {
                return null;
            }
        }

        /**
         * Returns the first defined role, or the UNDEFINED marker itself when there is none, which
         * resolveUndefinedRole treats as failure.
         */
        protected Object findAnyRole(Collection<DesignElement> elements) {
            for (DesignElement element : elements) {
                if ((!"UNDEFINED".equals(element.role)))
                    return element.role;
            }
            return "UNDEFINED";
        }

        /**
         * Expects a non-empty list; expandInfo lists start with two entries and only grow.
         */
        protected int findMin(List<Integer> integers) {
            int min = integers.get(0);

            for (int i = 1; i < integers.size(); i++) {
                if (integers.get(i) < min)
                    min = integers.get(i);
            }

            return min;
        }

        protected int findMax(List<Integer> integers) {
            int max = integers.get(0);

            for (int i = 1; i < integers.size(); i++) {
                if (integers.get(i) > max)
                    max = integers.get(i);
            }

            return max;
        }
    }

    protected final SlideDownStrategy slideDownStrategy = new SlideDownStrategy();

    /**
     * Resolves a conflict by opening an empty row under the conflicting row and moving one element
     * of the group into it.
     */
    protected class SlideDownStrategy implements ConflictResolveStrategy {
        @Override
        public void resolve(List<DesignElement> conflicts) {
            // Every element below the conflict row moves down one, so row conflict.y + 1 is empty
            // before an element enters it.
            DesignElement conflict = conflicts.get(0);
            for (DesignElement designElement : designElements) {
                if (designElement.y > conflict.y)
                    designElement.y++;
            }

            getConflictToSlideDown(conflicts).y++;
            buildColumns();
        }

        /**
         * Prefers an element that has another group member as input without being its input, so
         * the dependent element goes below; otherwise the first element moves.
         */
        protected DesignElement getConflictToSlideDown(List<DesignElement> conflicts) {
            for (int i = 0; i < conflicts.size(); i++) {
                DesignElement candidate1 = conflicts.get(i);
                for (int j = i + 1; j < conflicts.size(); j++) {
                    DesignElement candidate2 = conflicts.get(j);

                    if (candidate1.inputs.contains(candidate2) && !candidate2.inputs.contains(candidate1))
                        return candidate1;
                    else if (candidate2.inputs.contains(candidate1) && !candidate1.inputs.contains(candidate2))
                        return candidate2;
                }
            }

            return conflicts.get(0);
        }
    }

    /**
     * Sets the row to the value calcAverageY returns and reports whether it changed;
     * processVertical repeats it until nothing changes.
     */
    protected Closure averageYClosure = new Closure() {
        @Override
        public boolean apply(DesignElement target, Context context) {
            int next = target.calcAverageY();
            int prev = target.y;
            target.y = next;
            return prev != next;
        }
    };

    /**
     * Picks the column by precedence: a predefined role priority, then the column of an already
     * visited element with the same role, then calcAverageX over the current columns.
     */
    protected Closure averageXClosure = new Closure() {
        @Override
        public boolean apply(DesignElement target, Context context) {
            int next;

            if (predefinedRolePriorities != null && predefinedRolePriorities.containsKey(target.role)) {
                next = predefinedRolePriorities.get(target.role);
            } else {

                Integer definedPriority = findPriorityWithSameRole(context.visited, target);

                if (definedPriority != null) {
                    next = definedPriority;
                    // The target is added to that column at once, unless it is -1 (no column), so
                    // later averaging in the same pass sees it there.
                    if (definedPriority != -1)
                        columns.computeIfAbsent(definedPriority, k -> new ArrayList<>()).add(target);
                } else {
                    next = target.calcAverageX(columns, xDirection, context.visited);
                }
            }

            int prev = target.x;
            target.x = next;
            return prev != next;
        }
    };

    /**
     * Places each newly reached element one row below the element it was reached from; since
     * traverse handles each element once, that is the row of the first path reaching it. Always
     * reports a change.
     */
    protected Closure incrementalYClosure = new Closure() {
        @Override
        public boolean apply(DesignElement target, Context context) {
            target.y = context.root.y + 1;
            return true;
        }
    };
}
