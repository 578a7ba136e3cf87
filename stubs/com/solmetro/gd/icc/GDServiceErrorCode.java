// Stand-in for a class of the container SDK (com.solmetro.gd/gt), whose library part the project does not hold:
// the error codes of inter-app services.
package com.solmetro.gd.icc;

public enum GDServiceErrorCode {
    GDServicesErrorGeneral,
    GDServicesErrorApplicationNotFound,
    GDServicesErrorServiceNotFound,
    GDServicesErrorServiceVersionNotFound,
    GDServicesErrorMethodNotFound,
    GDServicesErrorNotAllowed,
    GDServicesErrorInvalidParams,
    GDServicesErrorInUse,
    GDServicesErrorCustom
}
