/*
 * Represents a node of a layout graph with a grid column x and row y, linked to predecessors and
 * successors through inputs and outputs. Elements are equal when their module ids are equal, so
 * the input and output sets keep one entry per id, in insertion order. calcAverageY and
 * calcAverageX derive a node's row and column from its neighbours. calcAverageX also records the
 * node in a caller-owned map from column number to elements, which later calls read to avoid
 * columns held by another role. Inputs must be placed first, since the averaging step throws when
 * no input has a column.
 */
package com.telsaria.thesis.core.layoutprocessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * The element of the design.
 */
public class DesignElement {

    //class elements
    public int moduleId;
    public ActivityType activityType = ActivityType.BASIC;
    /**
     * Starts as POSITION_UNDEFINED. The constructors taking an activity type put every non-BASIC
     * element at POSITION_CENTER, and the one taking a role priority overrides x with that value.
     */
    public int x = POSITION_UNDEFINED;
    public int xCoordinate;
    public int y;
    public int yCoordinate;
    public int serialNumber = 2 << 12;
    public Set<DesignElement> inputs = new LinkedHashSet<>();
    public Set<DesignElement> outputs = new LinkedHashSet<>();
    public Object role = UNDEFINED_ROLE;

    /**XDirection represents the way to insert the next element: to left or to right.*/
    public static class XDirection {
        public static final boolean RIGHT = true;
        public static final boolean LEFT = false;
        public boolean value = false;
    }

    public static final int POSITION_UNDEFINED = -1;
    /**
     * 2 << 5 is 64, and (2 << 6) - 1 is 127.
     */
    public static final int POSITION_CENTER = 2 << 5;
    public static final int POSITION_LAST = (2 << 6) - 1;
    public static final String UNDEFINED_ROLE = "UNDEFINED";

    //constructors
    public DesignElement(int moduleId) {
        this.moduleId = moduleId;
    }

    public DesignElement(int moduleId, Object role) {
        this(moduleId);
        this.role = role;
    }

    public DesignElement(int moduleId, ActivityType activityType) {
        this.moduleId = moduleId;
        this.activityType = activityType;
        if (activityType != ActivityType.BASIC)
            x = POSITION_CENTER;
    }

    public DesignElement(int moduleId, ActivityType activityType, Object role) {
        this(moduleId, activityType);
        this.role = role;
    }

    public DesignElement(int moduleId, ActivityType activityType, Object role, int rolePriority) {
        this(moduleId, activityType, role);
        this.x = rolePriority;
    }

    //utility methods
    public static DesignElement find(Collection<DesignElement> elements, int moduleId) {
        for (DesignElement element : elements) {
            if (element.moduleId == moduleId)
                return element;
        }
        throw new LayoutProcessingException("Can't find element with moduleId " + moduleId, true);
    }

    public static DesignElement find(Collection<DesignElement> elements, int x, int y) {
        for (DesignElement element : elements) {
            if (element.x == x && element.y == y)
                return element;
        }
        return null;
    }

    @Nullable
    public static DesignElement findLeastByModuleId(Collection<DesignElement> elements) {
        DesignElement least = null;
        int moduleId = Integer.MAX_VALUE;
        for (DesignElement designElement : elements) {
            if (designElement.moduleId < moduleId) {
                least = designElement;
                moduleId = designElement.moduleId;
            }
        }
        return least;
    }

    /**
     * Calculates y position from inputs and outputs.
     *
     * @return y coordinate
     */

    public int calcAverageY() {
        double sum = 0;
        for (DesignElement input : inputs) {
            sum += input.y;

        }
        double averageInput = sum / inputs.size();
        sum = 0;
        for (DesignElement output : outputs) {
            sum += output.y;
        }
        double averageOutput = sum / outputs.size();
        double pos = (averageInput + averageOutput) / 2d;
        if (outputs.isEmpty())
            return (int) Math.round(averageInput) + 1;
        return (int) Math.round(pos);
    }

    /**
     * Tries in order: a fixed column for start and fork nodes, the column of a lone START input,
     * the input's column for an unassigned node with one input, the start column when roles allow
     * it, and otherwise the rounded mean of the placed neighbour columns, passed to
     * insertAndReturnPosition.
     */
    public int calcAverageX(Map<Integer, List<DesignElement>> columns, XDirection direction, List<DesignElement> visited) {
        if (activityType == ActivityType.START || activityType == ActivityType.START_STATE ||
            activityType == ActivityType.FORK) {
            return x;
        } else if (activityType == ActivityType.BASIC && UNDEFINED_ROLE.equals(role) && inputs.size() != 1) {
            // Unassigned BASIC elements without a single input follow the input with the smallest
            // moduleId, or column 0 if none; those with one input are placed below.
            DesignElement element = findLeastByModuleId(inputs);
            return element != null ? element.x : 0;
        } else if (inputs.size() == 1 && inputs.iterator().next().activityType == ActivityType.START) {
            return inputs.iterator().next().x;
        } else {
                /*if inputs.size == 1 and its outputs.size > 1 on
                   -----
                  /     \
                ->*--   *--
                 /  \  /   \
                ---* *------
            */
            if (UNDEFINED_ROLE.equals(role) && inputs.size() == 1) {
                // A final branch off a splitting input normally stays in the input's column. It
                // moves one column right when another visited output of the same input already
                // sits in that column on this row.
                if (this.outputs.size() == 1 && this.outputs.iterator().next().activityType == ActivityType.FINISH &&
                    inputs.iterator().next().outputs.size() > 1) {
                    DesignElement input = inputs.iterator().next();
                    Set<DesignElement> outputs = input.outputs;
                    boolean cantJoinVertically = false;
                    for (DesignElement output : outputs) {
                        if (this != output && visited.contains(output) && output.x == input.x && output.y == y) {
                            cantJoinVertically = true;
                            break;
                        }
                    }
                    return cantJoinVertically ? input.x + 1 : input.x;
                } else
                    return inputs.iterator().next().x;
            }
            boolean inputsContainStart = false;
            int startPosition = -1;
            // If several inputs are start nodes, the last one iterated sets startPosition.
            for (DesignElement input : inputs) {
                if (input.activityType == ActivityType.START_STATE || input.activityType == ActivityType.START) {
                    inputsContainStart = true;
                    startPosition = input.x;
                }
            }
            if (inputsContainStart) {
                boolean mayJoinStartLine = true;
                // The start column is refused when it already holds a BASIC element of another
                // role; when it is accepted, this element is added to that column's list directly.
                for (DesignElement element : columns.get(startPosition)) {
                    if (element.activityType == ActivityType.BASIC && !element.role.equals(role))
                        mayJoinStartLine = false;
                }
                if (mayJoinStartLine) {
                    columns.get(startPosition).add(this);
                    return startPosition;
                }
            }
            double sum = 0;
            int cnt = 0;
            for (DesignElement input : inputs) {
                // Neighbours still at POSITION_UNDEFINED are left out of both averages.
                if (input.x != POSITION_UNDEFINED) {
                    sum += input.x;
                    cnt++;
                }
            }
            double averageInput = cnt != 0 ? sum / cnt : POSITION_UNDEFINED;
            sum = 0;
            cnt = 0;
            for (DesignElement output : outputs) {
                if (output.x != POSITION_UNDEFINED) {
                    sum += output.x;
                    cnt++;
                }
            }
            double averageOutput = cnt != 0 ? sum / cnt : POSITION_UNDEFINED;
            // Example: inputs in columns 2 and 4 and an output in column 6 give (3 + 6) / 2 = 4.5,
            // rounded to 5, which is then offered to insertAndReturnPosition.
            double position;
            if (averageInput == POSITION_UNDEFINED) {
                throw new LayoutProcessingException("Something gone wrong, input can not be undefined in sequential traverse", true);
            } else if (averageOutput == POSITION_UNDEFINED) {
                position = averageInput;
            } else {
                position = (averageInput + averageOutput) / 2d;
            }
            int positionInt = (int) Math.round(position);
            return insertAndReturnPosition(positionInt, columns, direction, false);
        }
    }

    /**
     * Places this element in the given column, or in the nearest accepting one found by stepping
     * in the current direction. A column refuses an element only when it holds a BASIC element
     * with an assigned, different role, so an unassigned element is never refused. After at least
     * one step, placement flips the direction. Example: column 5 is blocked and the direction is
     * LEFT, so column 4 is tried; if 4 accepts, the element lands there and the direction becomes
     * RIGHT.
     */
    protected int insertAndReturnPosition(int position, Map<Integer, List<DesignElement>> columns,
                                          XDirection direction, boolean changeDirectionAfter) {

        List<DesignElement> column = columns.get(position);
        if (column == null) {
            column = new ArrayList<>();
            column.add(this);
            columns.put(position, column);
            if (changeDirectionAfter)
                direction.value = !direction.value;
            return position;
        } else {
            boolean mayInsert = true;
            if (!UNDEFINED_ROLE.equals(role)) {
                for (DesignElement columnElement : column) {
                    if (columnElement.activityType == ActivityType.BASIC && !UNDEFINED_ROLE.equals(columnElement.role) &&
                        !role.equals(columnElement.role)) {
                        mayInsert = false;
                    }
                }
            }
            if (mayInsert) {
                column.add(this);
                if (changeDirectionAfter)
                    direction.value = !direction.value;
                return position;
            } else {
                position += (!direction.value) ? -1 : 1;
                // POSITION_UNDEFINED * 5 is -5, so column -5 is the furthest left that can be
                // tried before the exception.
                if (position < POSITION_UNDEFINED * 5)
                    throw new LayoutProcessingException("Something gone wrong, calculated position " +
                        "must not cross the border of design", true);
                return insertAndReturnPosition(position, columns, direction, true);
            }
        }
    }

    //overridings
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DesignElement)) return false;

        DesignElement that = (DesignElement) o;

        return moduleId == that.moduleId;

    }

    @Override
    public int hashCode() {
        return moduleId;
    }

    /**
     * A process-wide counter shared by all elements built from a string id; the first such element
     * gets module id 1.
     */
    private static final java.util.concurrent.atomic.AtomicInteger NEXT_MODULE_ID = new java.util.concurrent.atomic.AtomicInteger();

    /** The string id of the element (a diagram node's id), or null. */
    public String id;

    /** An element known by a string id (a diagram node); its module id is the next free number. */
    public DesignElement(String id, Object role) {
        this(NEXT_MODULE_ID.incrementAndGet(), role);
        this.id = id;
    }
}
