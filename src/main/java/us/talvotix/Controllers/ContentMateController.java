/*
 * Declares an empty public controller class with no members.
 */
package us.talvotix.Controllers;

public class ContentMateController {
}
