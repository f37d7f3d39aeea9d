/*
 * Has no fields; only its type carries meaning wherever an instance is passed.
 */
package com.wellarel.carmera;

import java.io.Serializable;

public class ResumeRecordEvent implements Serializable {
}
